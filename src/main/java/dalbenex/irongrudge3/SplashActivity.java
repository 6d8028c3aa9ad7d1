/*
 * Shows the start screen: two gear images turning in opposite directions, and a set of tappable
 * images and texts that open other screens. The gears and the backup text open BackupActivity, the
 * about and legal views open their own screens, and the logo opens BattleListActivity; the options
 * menu also leads to backup. On a fresh start only, NewsActivity is opened when
 * NewsActivity.hasUnseenNews reports unseen news.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set up first because requestWindowFeature must come before setContentView,
        // and the later steps find views in the splash layout.
        this.setupWindow();
        this.startGearAnimations();
        this.setupClickListeners();
        // The saved state is null only on a fresh start, so the news screen is not opened again
        // after a recreation such as a rotation.
        if (savedInstanceState == null) {
            this.openNewsIfNeeded();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.splashmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.backup_button:
                Intent intent = new Intent(this, BackupActivity.class);
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    private void setupClickListeners() {
        // One listener is shared by the backup text and both gear images, so tapping any of the
        // three opens the same screen.
        View.OnClickListener backuplistener = new View.OnClickListener() {
            public void onClick(final View v) {
                Intent i = new Intent(SplashActivity.this, BackupActivity.class);
                startActivity(i);
            }
        };
        this.findViewById(R.id.backuprestoretext).setOnClickListener(backuplistener);
        this.findViewById(R.id.gearimage1).setOnClickListener(backuplistener);
        this.findViewById(R.id.gearimage2).setOnClickListener(backuplistener);
        View.OnClickListener aboutlistener = new View.OnClickListener() {
            public void onClick(final View v) {
                Intent i = new Intent(SplashActivity.this, AboutActivity.class);
                startActivity(i);
            }
        };
        this.findViewById(R.id.about).setOnClickListener(aboutlistener);
        this.findViewById(R.id.abouttext).setOnClickListener(aboutlistener);

        View.OnClickListener legallistener = new View.OnClickListener() {
            public void onClick(final View v) {
                Intent i = new Intent(SplashActivity.this, LegalInfoActivity.class);
                startActivity(i);
            }
        };
        this.findViewById(R.id.legal).setOnClickListener(legallistener);
        this.findViewById(R.id.legaltext).setOnClickListener(legallistener);

        View.OnClickListener battlelistlistener = new View.OnClickListener() {
            public void onClick(final View v) {
                Intent i = new Intent(SplashActivity.this, BattleListActivity.class);
                SplashActivity.this.startActivity(i);
            }
        };
        this.findViewById(R.id.logo).setOnClickListener(battlelistlistener);
    }

    private void openNewsIfNeeded() {
        if (NewsActivity.hasUnseenNews(this)) {
            Intent intent = new Intent(this, NewsActivity.class);
            this.startActivity(intent);
        }
    }

    private void setupWindow() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.splash);
    }

    private void startGearAnimations() {
        // Turns the view 720 degrees about its own centre (0.5 of width and height) over 20000 ms,
        // which is two full turns in 20 s; with no repeat set, it plays once.
        Animation rotateLeft = new RotateAnimation(0, 360 * 2, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateLeft.setDuration(20000);

        // The negative angle turns the second gear the other way at the same speed.
        Animation rotateRight = new RotateAnimation(0, -360 * 2, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateRight.setDuration(20000);

        this.findViewById(R.id.gearimage1).startAnimation(rotateLeft);
        this.findViewById(R.id.gearimage2).startAnimation(rotateRight);
    }
}
