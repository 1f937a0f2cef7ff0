package com.veltaza.feedc.screens.livestream

/**
 * Interface for processing clicks on mode item bars
 */
interface OnModeClickListener {
    /**
     * When camera mode bar is clicked.
     *
     * @param endAction event which will be run after animation end.
     */
    fun onCameraClicked(endAction: (() -> Unit)?)

    /**
     * When stream mode bar is clicked.
     *
     * @param endAction event which will be run after animation end.
     */
    fun onStreamClicked(endAction: (() -> Unit)?)

    /**
     * When library mode bar is clicked.
     *
     * @param endAction event which will be run after animation end.
     */
    fun onLibraryClicked(endAction: (() -> Unit)?)

    /**
     * When camera mode bar is started.
     *
     * @param endAction event which will be run after animation end.
     */
    fun onCameraStartClicked(endAction: (() -> Unit)?)

    /**
     * When stream mode bar is started.
     *
     * @param endAction event which will be run after animation end.
     */
    fun onStreamStartClicked(endAction: (() -> Unit)?)

    /**
     * When pressing on the camera part of the viewer.
     *
     * @param endAction event which will be run after animation end.
     */
    fun onCameraDown(endAction: (() -> Unit)?)

    /**
     * When the pressure was removed from the camera part of the viewer.
     *
     * @param endAction event which will be run after animation end.
     */
    fun onCameraUp(endAction: (() -> Unit)?)
}
