/*
 * Resamples blocks of 16-bit samples: insert8_24k triples the rate with linear interpolation,
 * convert24_12k halves it in place, and convert12_24k doubles it with midpoint averages. The two
 * upsamplers each keep the last input of a call in a static field, so the next block joins
 * smoothly onto it, and that state is shared by every caller.
 */
package com.obvabex.ledata;

public class AlawDecode {
	static short s_sample_prev = 0;
	static short us_data_pre = 0;
	public  static void insert8_24k(short[] psi_input, short[] psi_output,
			int ui_samples) {
		short us_step;
		int i, j;

		/*
		 * Start doing head Calculate absolute value and step
		 */
		us_step = (short) ((psi_input[0] - s_sample_prev) / 3);
		/*
		 * Make first 2 samples
		 */
		j = 3;
		psi_output[0] = (short) (s_sample_prev + us_step);
		psi_output[1] = (short) (s_sample_prev + 2 * us_step);
		// psi_output must hold 3 * ui_samples values.
		psi_output[2] = psi_input[0];
		for (i = 1; i < ui_samples; i++) {
			/*
			 * Calculate step
			 */
			us_step = (short) ((psi_input[i] - psi_input[i - 1]) / 3);

			/*
			 * Generate output of 2 samples
			 */
			psi_output[j] = (short) (psi_input[i - 1] + us_step);
			psi_output[j + 1] = (short) (psi_input[i - 1] + ((short) 2 * us_step));
			
			

			/*
			 * Original input sample
			 */
			psi_output[j + 2] = psi_input[i];
			j +=3;
		}

		/*
		 * Store previous sample for next step
		 */
		s_sample_prev = psi_input[i - 1];
	}
	/**
	 * Keeps even indices in place: with ui_samples 6, values 0, 2 and 4 move to positions 0 to 2,
	 * and the rest of the buffer is left unchanged.
	 */
	public static void convert24_12k(short[] psi_buff, int ui_samples){
		int i = 0;
		int  j = 0;
		for (i = 0;i < ui_samples;)
		{
			psi_buff[j++] = psi_buff[i];
			i += 2;
		}
	}
	
	public static void  convert12_24k(short[] psi_input, short[] psi_output,int ui_samples)
	{
		int i, j;
				/*
				 * Handle first sample
				 */
		j=2;
		// With a previous sample of 2 and an input of 4, this writes 3 and then 4, so psi_output
		// needs 2 * ui_samples values.
		psi_output[0] = (short)((us_data_pre + psi_input[0])>>1);
		psi_output[1] = psi_input[0];
		
		for (i = 1; i < ui_samples; i++) {
			psi_output[j++] =(short)((psi_input[i - 1] + psi_input[i])>>1);
			psi_output[j++] = psi_input[i];
		}
		
		us_data_pre = psi_input[i - 1];
		return;
	}
}
