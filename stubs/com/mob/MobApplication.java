// Stands in for the Mob share SDK's application base class (not served): a plain Application.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
