package com.galdaro.information.Activities;

/**
 * Shows a simulator's page, started with the extra "url", the way a news article is shown.
 */
public class SimulatorWebViewActivity extends NewsWebViewActivity {
}
