package com.privitra;

	/**
	 * Receives pointer events; action is 0 for down, 1 for up and 2 for move.
	 */
	public interface PointerSender {
		/**
		 * Coordinates are host view touch coordinates; button 0 means no button.
		 */
		void sendPointer(int button, int action, float x, float y);
	}
