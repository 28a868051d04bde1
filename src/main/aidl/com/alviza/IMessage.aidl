package com.alviza; parcelable IMessage;
