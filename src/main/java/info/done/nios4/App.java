package info.done.nios4;

import android.app.Application;

public class App extends Application {
}
