package com.alviza; parcelable ILeEventListener;
