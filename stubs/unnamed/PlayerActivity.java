/*
 * Stand-in for the engine's player activity, the app's launcher: a plain activity that the tap
 * intent of a drawn push opens.
 */
package unnamed;

import android.app.Activity;

public class PlayerActivity extends Activity {
}
