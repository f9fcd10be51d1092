/*
 * Entry activity that uses all of GameActivity's behavior unchanged.
 */
package com.dorrovan.okeyextra;

import com.dorrovan.digiplay.GameActivity;

public class MainActivity extends GameActivity {
}
