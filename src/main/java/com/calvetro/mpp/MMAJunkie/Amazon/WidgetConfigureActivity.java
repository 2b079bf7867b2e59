package com.calvetro.mpp.MMAJunkie.Amazon;

/**
 * The Amazon store build's configuration screen, which its widgets open.
 */
public class WidgetConfigureActivity extends com.calvetro.mpp.MMAJunkie.WidgetConfigureActivity {
}
