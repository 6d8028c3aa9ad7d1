/*
 * Creates a new player or edits an existing one, covering the name and a portrait image. onCreate
 * chooses create or edit from the intent extras, restores both image paths after a recreation, and
 * then wires the save button and the portrait. A gallery pick or camera capture is asked to write
 * into a fresh timestamped file in the app folder (rawImagePath). When that file exists on return,
 * it becomes finalImagePath and is shown. Saving stores the name and finalImagePath through
 * PlayerDao. When the screen finishes, onDestroy deletes any image file that was not kept by the
 * player.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import dalbenex.irongrudge3.data.PlayerDao;
import dalbenex.irongrudge3.model.Player;

public class PlayerCreateActivity extends Activity {
	
	/**
	 * Either a new Player or the one loaded for editing; its image path is the stored one that
	 * finalImagePath is compared against.
	 */
	private Player player;
	/**
	 * The portrait that saving will store; null means no portrait.
	 */
	private String finalImagePath;
	/**
	 * The file requested from the latest pick or capture; it may not exist if the other app wrote
	 * nothing.
	 */
	private String rawImagePath;
	
	private String createImageFile() {
		File dir = BattleHelper.getInstance(this).getAppFolder();
		
		Calendar calendar = Calendar.getInstance();
		// Locale.US keeps the digits ASCII; the name is "image", an 8-digit date, "-", a 6-digit
		// time and ".png", so two requests in the same second get the same path.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		
		String filename = "image" + dateFormat.format(calendar.getTime()) + ".png";
		return dir.getAbsolutePath() + File.separator + filename;
	}
	
	private void savePlayer() {
		String name = ((TextView)findViewById(R.id.nametext)).getText().toString();
		
		player.setName(name);
		
		// the previous portrait was replaced or removed
		if (!TextUtils.equals(finalImagePath, player.getImagePath())) {
			player.deleteImage();
		}
		
		player.setImagePath(finalImagePath);
		
		PlayerDao database = new PlayerDao(this);
		database.open();
		
		Boolean saved = database.save(player);
		
		database.close();
		
		// On false the screen stays open with the entered values, so the user can change the name
		// and press the button again.
		if (saved) {
			finish();
		} else {
			Toast.makeText(this, R.string.player_nameing_error, Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadPortrait(String imagePath) {
		ImageView view = (ImageView)findViewById(R.id.portrait);
		view.setTag(imagePath);
		
		ImageLoadTask task = new ImageLoadTask(view);
		task.setCornerRadius(50f);
		task.execute();
	}
	
	private void initNewPlayer() {
		setTitle(R.string.title_opponentCreate);
		
		player = new Player();
	}
	
	private void setupCreateButton() {
		Button button = (Button)findViewById(R.id.createbutton);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePlayer();
			}
		});
	}
	
	private void loadExistingPlayer(Bundle b) {
		setTitle(R.string.title_opponentEdit);
		
		PlayerDao database = new PlayerDao(this);
		database.open();
		
		// Reads the "rowId" extra that the player list puts on its edit intent.
		player = database.load(b.getLong("rowId"));
		
		database.close();
		
		((TextView)findViewById(R.id.nametext)).setText(player.getName());
		
		// Starting from the stored path means that saving without a portrait change keeps it and
		// skips deleteImage in savePlayer.
		finalImagePath = player.getImagePath();
	}
	
	private void setupPortrait() {
		ImageView view = (ImageView)findViewById(R.id.portrait);
		
		registerForContextMenu(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain tap opens the same image menu as a long press.
				openContextMenu(findViewById(R.id.portrait));
			}
		});
		
		// Falls back to the default drawable when there is no path or when the file has gone.
		if (finalImagePath != null && new File(finalImagePath).exists()) {
			loadPortrait(finalImagePath);
		} else {
			view.setImageResource(R.drawable.boy);
		}
	}
	
	private void clearImage() {
		// Only the path is forgotten here; the stored portrait is dealt with when savePlayer sees
		// the path change.
		finalImagePath = null;
		((ImageView)findViewById(R.id.portrait)).setImageResource(R.drawable.boy);
	}
	
	public void pickImageFromGallery() {
		try {
			// The target path is fixed before launch and passed as EXTRA_OUTPUT, so
			// onActivityResult can look for the file there.
			rawImagePath = createImageFile();
			File imageFile = new File(rawImagePath);
			
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 1000);
			intent.putExtra("outputY", 1000);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

			// Request code 20 marks a gallery pick and 10 a camera capture; onActivityResult
			// accepts only these two.
			startActivityForResult(intent, 20);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, R.string.image_intent_error, Toast.LENGTH_LONG).show();
		}
	}
	
	public void deleteImageFile(String file) {
		if (file != null) {
			File f = new File(file);
			if (f.exists()) {
				f.delete();
			}
		}
	}
	
	public void captureImage() {
		rawImagePath = createImageFile();
		File imageFile = new File(rawImagePath);
		
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 1000);
			intent.putExtra("outputY", 1000);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			
			startActivityForResult(intent, 10);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, R.string.image_intent_error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Results for any other request code are ignored.
		if (requestCode != 20 && requestCode != 10) {
			return;
		}
		
		// The result code is not consulted; a new portrait is accepted only if a file now exists
		// at rawImagePath. If the activity was recreated meanwhile, that path comes back from the
		// saved state.
		if (!new File(rawImagePath).exists()) {
			return;
		}
		
		finalImagePath = rawImagePath;
		loadPortrait(finalImagePath);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.choose_gallery:
			pickImageFromGallery();
			return true;
		case R.id.take_photo:
			captureImage();
			return true;
		case R.id.unset_image:
			clearImage();
		}
		
		return super.onContextItemSelected(item);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playercreate);
        
        Bundle b = getIntent().getExtras();
        
        // Without extras a new player is created; otherwise the extras must hold "rowId".
        if (b == null) {
        	initNewPlayer();
        } else {
        	loadExistingPlayer(b);
        }
        
        // Restored after loadExistingPlayer so that a portrait chosen before recreation overrides
        // the stored path rather than being lost.
        if (savedInstanceState != null) {
        	rawImagePath = savedInstanceState.getString("rawimg");
        	finalImagePath = savedInstanceState.getString("finalimg");
        }
        
        setupCreateButton();
        // Runs after the restore so the portrait shown is the restored finalImagePath.
        setupPortrait();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
    	super.onCreateContextMenu(menu, view, info);
    	menu.setHeaderTitle(R.string.image_add);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.imagemenu, menu);
    }
    
    @Override
	protected void onDestroy() {
		// remove images that were not stored with the player, unless the screen is only recreated
		if (isFinishing() && rawImagePath != null && !rawImagePath.equals(player.getImagePath())) {
			deleteImageFile(rawImagePath);
		}
		
		// For example, after picking a new portrait and leaving without saving, finalImagePath
		// differs from the stored path and its file is removed.
		if (isFinishing() && finalImagePath != null && !finalImagePath.equals(player.getImagePath())) {
			deleteImageFile(finalImagePath);
		}
		
		super.onDestroy();
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Both paths are kept so that a pending capture result and an unsaved portrait survive
    	// recreation.
    	outState.putString("rawimg", rawImagePath);
    	outState.putString("finalimg", finalImagePath);
    	
    	super.onSaveInstanceState(outState);
    };
}
