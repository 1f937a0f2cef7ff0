/*
 * The main screen's view contract adds no members beyond BaseView.
 */
package com.veltaza.feedc.screens.main

import com.veltaza.feedc.base.BaseView

interface MainView : BaseView
