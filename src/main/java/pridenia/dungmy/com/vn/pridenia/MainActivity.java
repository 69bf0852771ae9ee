/*
 * Starts loading the game rounds as soon as the activity is created and only logs how that ends.
 * No layout is set, and nothing here waits for the load to finish.
 */
package pridenia.dungmy.com.vn.pridenia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import pridenia.dungmy.com.vn.pridenia.datalayer.GameManager;

/**
 * The launcher. It creates the GameManager and loads the rounds that nextRound deals.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Success and failure are both only logged under tag "100". A failure is not retried and
        // is not shown to the user.
        GameManager.getInstance().fetchGameRounds(new GameManager.OnUpdateCompleted() {
            @Override
            public void onSuccess() {
                Log.e("100", "[MAIN - ROUNDS LOADED");
            }

            @Override
            public void onFailure(Error error) {
                Log.e("100", "[MAIN - ROUNDS FAILURE " + error.getMessage());
            }
        });
    }
}
