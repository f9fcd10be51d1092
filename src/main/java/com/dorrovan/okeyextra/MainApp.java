/*
 * Application class that uses GameApplication unchanged, adding nothing.
 */
package com.dorrovan.okeyextra;

import com.dorrovan.digiplay.GameApplication;

public class MainApp extends GameApplication {
}
