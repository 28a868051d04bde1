/*
 * Groups incoming bytes into fixed Mu_Size blocks and calls onHopper once for each full block.
 * Bytes that do not fill a block stay in Buf until the next push, and reset discards them.
 * onHopper gets the shared Buf, which later pushes overwrite, and it runs while the lock is held.
 */
package com.alviza.utils;

import java.util.TimerTask;

public abstract class Hopper extends TimerTask {
	int Mu_Size = 0;
	int Buf_Size = 0;
	byte[] Buf = null;

	public Hopper() {
		setMUSize(KwBLEUtils.SYNC_PACK_SIZE);
	}

	public Hopper(int mu_size) {
		setMUSize(mu_size);
	}

	public void setMUSize(int m_size) {
		synchronized (this) {
			Mu_Size = m_size;
			Buf = new byte[Mu_Size];
		}
	}

	public void reset() {
		synchronized (this) {
			Buf_Size = 0;
		}
	}

	public void push(byte[] data, int size) {
		int piont = 0;
		synchronized (this) {
			// With Mu_Size 60, Buf_Size 50 and size 100: 10 bytes fill the block, which is
			// emitted, and piont becomes 10. push_time is (100-10)/60 = 1, so bytes 10..69 are
			// emitted next. Then 30 bytes stay buffered.
			if (Mu_Size < (Buf_Size + size)) {
				System.arraycopy(data, piont, Buf, Buf_Size, Mu_Size
						- Buf_Size);
				onHopper(Buf, Mu_Size);
				piont = Mu_Size - Buf_Size;

				int push_time = (size - piont) / Mu_Size;

				while (push_time > 0) {
					System.arraycopy(data, piont, Buf, 0, Mu_Size);
					onHopper(Buf, Mu_Size);
					--push_time;
					piont += Mu_Size;
				}

				Buf_Size = size - piont;

				if (Buf_Size > 0) {
					System.arraycopy(data, piont, Buf, 0, Buf_Size);
				}
			} else {
				System.arraycopy(data, piont, Buf, Buf_Size, size);
				Buf_Size += size;
				if (Buf_Size == Mu_Size) {
					onHopper(Buf, Mu_Size);
					Buf_Size = 0;
				}
			}
		}
	}

	public abstract void onHopper(byte[] data, int size);
}
