package com.calvidor.christmastree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.util.HashMap;

/** The Main Activity for the Game */
public class MainActivity extends Activity implements View.OnClickListener
{			
	/** window manage this activity */
	WindowManager windowManager;
	
	/** the width of the screen */
	int displayWidth;
	
	/** the height of the screen */
	int displayHeight;
	
	/** the shared preferences */
	SharedPreferences prefs;
	
	/** the current level */
	int level;
	
	/** the current score */
	int score;
	
	/** The game thread to use */
	private GameThread gameThread;
	
	/** The game view to use */
	private GameView gameView;
	
	// buttons and textviews
	private Button storyButton;
	private Button settingsButton;
	private Button freeModeButton;
	private Button exitButton;
	private Button resumeButton;
	private Button menuButton;
	private Button restartButton;
	private Button backButton;
	private Button musicButton;
	private Button soundButton;
	private Button vibrateButton;
	private Button graphicsButton;
	
	private TextView levelText;
	private TextView ballsText;
	private TextView scoreText;
	private TextView ornamentText;
	private TextView scoreLevelText;
	private TextView loadingText;
	private TextView touchedText;
	private TextView goalText;
	
	/** An instance of the advert view */
	private AdView adView;
	
	/** The font typeface used */
	public static Typeface typeface;
	
	// define sounds
	private SoundPool soundPool;
	
	// the hash map
	private HashMap sounds;
	
	/** Screen size */
	public int screenWidth;
	
	/** Screen size */
	public int screenHeight;
	
	/** the screen state */
	public int screenState = 0;
	
	/** The game settings: sound, music, vibrate and details */
	private boolean [] settings;
	
	/** the music player */
	private MediaPlayer music;
	
	/** constructor for the Main Activity*/
	public MainActivity()
	{
		// initialize
		this.screenState = 0;
		// Index order is 0 sound, 1 music, 2 vibrate, 3 details, matching the keys in loadSettings
		// and the toggles in onClick.
		this.settings = new boolean[4];
	}
	
	/**
	 * Sizes follow the screen read in onCreate: a 720x1280 screen gives text size 1280 / 28 = 45
	 * sp and width 720 / 1.5 = 480 px. Before onCreate sets the sizes both would be 0.
	 */
	private void styleButton(Button b)
	{
		b.setTextSize(this.screenHeight / 28);
		b.setTextColor(0xffffe4e1);
		b.setWidth((int)(this.screenWidth / 1.5));
		b.setTypeface(MainActivity.typeface);
		// Each button gets its own pressed-colour listener, and every click is routed through
		// onClick here.
		b.setOnTouchListener(new ButtonTouchListener());
		b.setOnClickListener(this);
	}
	
	/**
	 * Text size is width / 14 in integer division, so a 720 px wide screen gives 51 sp.
	 */
	private void styleText(TextView t)
	{
		t.setTypeface(MainActivity.typeface);
		t.setTextSize(this.screenWidth / 14);
	}
	
	
	/**
	 * Reloads the settings and plays the current music if music is enabled
	 * */
	private void playMusic(Boolean shouldLoop)
	{
		// get shared preferences
		this.loadSettings();
				
		// see if we could use music
		if(this.settings[1] == true && this.music != null)
		{
			// set looping
			this.music.setLooping(shouldLoop);
			
			// start playing music
			this.music.start();
		}
	}
	
	/**
	 * Needs the settings layout's buttons to be looked up first, otherwise the fields are null.
	 */
	private void updateSettingLabels()
	{
		this.soundButton.setText(this.settings[0] ? "Sound on" : "Sound off");
		this.musicButton.setText(this.settings[1] ? "Music on" : "Music off");
		this.vibrateButton.setText(this.settings[2] ? "Vibrate on" : "Vibrate off");
		
		// the graphics button shows the credits
		this.graphicsButton.setText("Credits");
	}
	
	/**
	 * Missing keys default to true, so a fresh install starts with sound, music, vibrate and
	 * details all on. The file name must match the one onClick writes.
	 */
	private void loadSettings()
	{
		// get the prefs file
		SharedPreferences preferences = getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
		
		this.settings[0] = preferences.getBoolean("sound", true);
		this.settings[1] = preferences.getBoolean("music", true);
		this.settings[2] = preferences.getBoolean("vibrate", true);
		this.settings[3] = preferences.getBoolean("details", true);
	}
	
	/**
	 * screenState 3 marks the menu; onRestart only restarts the music in that state. The typeface
	 * is loaded before the buttons are styled because styleButton reads the static field.
	 */
	final void showMenu()
	{		
		// set screen state
		this.screenState = 3;
		
		// destroy not required instance
		if(this.music != null)
		{
			// stop the music
			this.music.stop();
			this.music.release();
		}
		
		// set new music file
		this.music = MediaPlayer.create(getBaseContext(), R.raw.menu);
		
		// set typeface
		MainActivity.typeface = Typeface.createFromAsset(getAssets(), "data/fonts/bubblefont.ttf");
		
		// set music
		this.playMusic(true);
		
		// The layout must be set before the lookups, or findViewById returns null.
		setContentView(R.layout.menu);
		View menuLayout = findViewById(R.id.menulayout);
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade);
		menuLayout.startAnimation(fadeOut);
		
		this.storyButton = (Button)findViewById(R.id.buttonstory);
		this.styleButton(storyButton);
		this.settingsButton = (Button)findViewById(R.id.buttonsettings);
		this.styleButton(settingsButton);
		this.freeModeButton = (Button)findViewById(R.id.buttonfreemode);
		this.styleButton(freeModeButton);
		this.exitButton = (Button)findViewById(R.id.buttonexit);
		this.styleButton(exitButton);
		
		getWindow().getDecorView();
	}
	
	/**
	 * Init the sound pool
	 */
	private void initSounds()
	{
		// release the sound pool it replaces
		if(soundPool != null)
		{
			soundPool.release();
		}
		
		// get the sound pool
		soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 100);
		// Key 1 holds the click sound id that onClick plays.
		sounds = new HashMap();
		
		// define sound
		sounds.put(1, soundPool.load(this.getBaseContext(), R.raw.finger, 1));
	}
	
	/** save the current game progress */
	public final void saveProgress()
	{
		// open the progress preferences
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	    // Progress lives in its own file, separate from "GameSettings"; starting story or free
	    // mode reads these keys back.
	    SharedPreferences.Editor editor = settings.edit();
		
	    // set the level and the score
	    editor.putInt("level", gameThread.getLevel());
		editor.putInt("score", gameThread.getScore());

	    // Commit the edits!
	    editor.commit();
	}

	/** Handles the back key */
	@Override
	public void onBackPressed()
	{
		// if a game is running, pause it
		if(gameThread != null)
		{
			// begin a pause
			gameThread.togglePause();
			
			// init sound again since we might have to play it
			initSounds();
		}
		
		// no game is running, so leave the application
		if(gameThread == null)
		{			
			// release resource
			soundPool.release();
			
			// release music
			if(music !=null)
			{
				// The player is nulled after release so later null checks skip it.
				music.stop();
				music.release();
				music = null;
			}
			
			// show a random goodbye message
			int message = (int) (1+Math.random()*5);
			// Math.random() is in [0, 1), so the cast gives 1 to 5, for example 0.99 * 5 + 1 =
			// 5.95, which becomes 5.
			switch(message)
			{
			case 1:
				Toast.makeText(this, "Enjoy a new version soon.",Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(this, "Christmas balls are our friends...",Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(this, "Goodbye...",Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(this, "See you soon ?",Toast.LENGTH_LONG).show();
				break;
			case 5:
				Toast.makeText(this, "Merry Christmas.",Toast.LENGTH_LONG).show();
				break;
			}
			
			// finished this activity
			finish();
		}
	}

	// events from class implements OnClickListener
	public void onClick(View v)
	{		
		// get the preference file
		SharedPreferences settings = getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
		// Changes made through this editor are written only by the toggle cases and the back
		// button.
		SharedPreferences.Editor editor = settings.edit();
		
		// check the preferences sound
		if(this.settings[0])
		{
			// play the click sound at a third of the music volume
			AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Both values are floats, so current 9 of max 15 gives 9 / 15 / 3 = 0.2 for each
			// channel.
			float streamVolume = streamVolumeCurrent / streamVolumeMax / 3;
			soundPool.play((Integer) this.sounds.get(1), streamVolume, streamVolume, 1, 0, 1f);               	
		}
		
		// The same handler serves the menu, settings and in-game layouts, so ids from all three
		// arrive here.
		switch(v.getId())
		{		
		
		// in game menu
		case R.id.buttonresume:
			// make sure we have a thread object
			if(this.gameThread != null)
			{
				this.gameThread.resumeGame();
			}
			
			// show/hide buttons
			this.gameView.hideButtons();
			
			// show score
			this.gameView.scoreText.setVisibility(View.VISIBLE);
    		this.gameView.requestLayout();
			break;
		
		// in game menu
		case R.id.buttonrestart:
			
			// restart the current level
			this.gameThread.startLevel();
			this.gameView.requestLayout();
			break;
			
		// in game menu
		case R.id.buttonmenu:
			
			// release the game thread
			if(this.gameThread != null)
			{
				// Bitmaps are recycled and the thread stopped before the reference is dropped. A
				// null gameThread is how onBackPressed and onKeyDown tell that no game is running.
				this.gameThread.recycleBitmaps();
				this.gameThread.quitting = true;
				
				// stop the game thread
				this.gameThread.stopThread();
				this.gameThread = null;
			}
			
			// hide adds, buttons, etc
			this.gameView.hideButtons();
			
			// load settings once again
			this.loadSettings();
			
			// init sounds
			this.initSounds();
			
			// reinit music and layout
			this.music = MediaPlayer.create(this.getBaseContext(), R.raw.menu);
			this.playMusic(true);
			setContentView(R.layout.menu);
			this.showMenu();
			this.gameView.requestLayout();
			break;
			
		// in menu and game menu
		case R.id.buttonexit:
			
			// release sounds
			if(this.soundPool != null)
			{
				// Exit releases sounds, bitmaps and music before finishing, in that order.
				this.soundPool.release();
			}
			
			// release images
			if(this.gameThread != null)
			{
				this.gameThread.recycleBitmaps();
			}
			
			// release music
			if(this.music != null)
			{
				this.music.stop();
				this.music.release();
				this.music = null;
			}
			
			// force release of the game thread
			if(this.gameThread != null)
			{
				// force exit of the game thread
				this.gameThread.exitGame();
			}
			
			// close this activity
			this.finish();
			break;
		
		// in menu
		case R.id.buttonsettings:
			
			// set content settings
			setContentView(R.layout.settings);
			
			this.soundButton = (Button)findViewById(R.id.buttonsound);
			this.styleButton(soundButton);
			this.musicButton = (Button)findViewById(R.id.buttonmusic);
			this.styleButton(musicButton);	
			this.vibrateButton = (Button)findViewById(R.id.buttonvibrate);
			this.styleButton(vibrateButton);
			this.graphicsButton = (Button)findViewById(R.id.buttongraphics);
			this.styleButton(graphicsButton);
			
			// set the back button
			this.backButton = (Button)findViewById(R.id.buttonback);
			// The back button is styled by hand without a width or text size, so it keeps its
			// layout values.
			this.backButton.setTextColor(0xffffe4e1);			
			this.backButton.setTypeface(MainActivity.typeface);
			this.backButton.setOnTouchListener(new ButtonTouchListener());
			this.backButton.setOnClickListener(this);
			
			// Labels are built from the cached settings, so these are loaded first.
			this.loadSettings();
			this.updateSettingLabels();
			break;
			
		// in menu
		case R.id.buttonstory:
						
			// set the layout
			setContentView(R.layout.main);
			
			// release the menu music
			if(this.music != null)
			{
				// destroy the music for stopping it
				this.music.stop();
				// The menu player is released and nulled so that none of its music carries into
				// the game screen.
				this.music.release();
				this.music = null;
			}
			
			// set a display metrics
			this.windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			// Story mode keeps the size in fields; free mode below reads it into locals.
			this.displayWidth = windowManager.getDefaultDisplay().getWidth();
			this.displayHeight = windowManager.getDefaultDisplay().getHeight();	
			
			this.resumeButton = (Button)findViewById(R.id.buttonresume);
			this.styleButton(resumeButton);
			this.resumeButton.setVisibility(View.INVISIBLE);
			
			this.restartButton = (Button)findViewById(R.id.buttonrestart);
			this.styleButton(restartButton);
			this.restartButton.setVisibility(View.INVISIBLE);
			
			this.menuButton = (Button)findViewById(R.id.buttonmenu);
			this.styleButton(menuButton);
			this.menuButton.setVisibility(View.INVISIBLE);
			
			this.exitButton = (Button)findViewById(R.id.buttonexit);
			this.styleButton(exitButton);
			this.exitButton.setVisibility(View.INVISIBLE);

			// Every inflation of the main layout builds a new GameView, and its constructor
			// creates a new game thread.
			this.gameView = (GameView)findViewById(R.id.game);
			this.adView = (AdView)findViewById(R.id.adViewMain);
			this.loadingText = (TextView)findViewById(R.id.loading);
			this.styleText(loadingText);
			this.loadingText.setVisibility(View.VISIBLE);
			
			// texts
			this.levelText = (TextView)findViewById(R.id.textlevel);
			this.styleText(levelText);
			this.levelText.setVisibility(View.INVISIBLE);
			this.ballsText = (TextView)findViewById(R.id.textballs);
			this.styleText(ballsText);
			this.ballsText.setVisibility(View.INVISIBLE);
			this.goalText = (TextView)findViewById(R.id.textgoal);
			this.styleText(goalText);
			this.goalText.setVisibility(View.INVISIBLE);
			this.touchedText = (TextView)findViewById(R.id.texttouched);
			this.styleText(touchedText);
			this.touchedText.setVisibility(View.INVISIBLE);
			this.scoreText = (TextView)findViewById(R.id.textscore);
			this.styleText(this.scoreText);
			this.scoreText.setVisibility(View.INVISIBLE);
			this.ornamentText = (TextView)findViewById(R.id.textornament);
			this.styleText(ornamentText);
			this.ornamentText.setVisibility(View.INVISIBLE);
			this.scoreLevelText = (TextView)findViewById(R.id.scorelevel);
			this.styleText(scoreLevelText);
			this.scoreLevelText.setVisibility(View.INVISIBLE);
			
			// hand the activity and the view to the game thread
			this.gameThread = this.gameView.getGameThread();
			this.gameThread.setActivity(this);
			this.gameThread.setGameView(this.gameView);
			
			// set the options
			this.loadSettings();
			this.gameThread.setOptions(this.settings);
			
			// load preferences
			prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			// A stored level of -1 is treated as level 0.
			this.level = prefs.getInt("level", 0); // 0 is default value
			this.score = prefs.getInt("score", 0); // 0 is default value
			
			// set level and score
			if(this.level == -1)
			{
				this.level = 0;
			}
			this.gameThread.setLevel(this.level);
			this.gameThread.setScore(this.score);

			// set the game mode and the screen size
			this.gameThread.setFreeMode(false);
			this.gameThread.setScreenSize(this.displayWidth, this.displayHeight);
			this.gameView.setActivity(this);
			// The thread only starts in surfaceCreated, which runs after this handler returns, so
			// the widgets are in place before StateHandler uses them.
			this.gameView.resumeButton = this.resumeButton;
			this.gameView.restartButton = this.restartButton;
			this.gameView.menuButton = this.menuButton;
			this.gameView.exitButton = this.exitButton;
			this.gameView.levelText = this.levelText;
			this.gameView.ballsText = this.ballsText;
			this.gameView.goalText = this.goalText;
			this.gameView.loadingText = this.loadingText;
			this.gameView.touchedText = this.touchedText;
			this.gameView.scoreText = this.scoreText;
			this.gameView.ornamentText = this.ornamentText;
			this.gameView.scoreLevelText = this.scoreLevelText;
			this.gameView.adView = this.adView;
			break;
		
		// in menu
		case R.id.buttonfreemode:
						
			// set the layout
			setContentView(R.layout.main);
					
			// release the menu music
			if(this.music != null)
			{
				// destroy the music for stopping it
				this.music.stop();
				this.music.release();
				this.music = null;
			}
			
			// set a display metrics
			WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			int displayWidth = windowManager.getDefaultDisplay().getWidth();
			int displayHeight = windowManager.getDefaultDisplay().getHeight();				
					
			this.resumeButton = (Button)findViewById(R.id.buttonresume);
			this.styleButton(resumeButton);
			this.resumeButton.setVisibility(View.INVISIBLE);
			
			this.restartButton = (Button)findViewById(R.id.buttonrestart);
			this.styleButton(restartButton);
			this.restartButton.setVisibility(View.INVISIBLE);
			
			this.menuButton = (Button)findViewById(R.id.buttonmenu);
			this.styleButton(menuButton);
			this.menuButton.setVisibility(View.INVISIBLE);
			
			this.exitButton = (Button)findViewById(R.id.buttonexit);
			this.styleButton(exitButton);
			this.exitButton.setVisibility(View.INVISIBLE);
			
			this.gameView = (GameView)findViewById(R.id.game);
			this.adView = (AdView)findViewById(R.id.adViewMain);
			this.loadingText = (TextView)findViewById(R.id.loading);
			this.styleText(loadingText);
			this.loadingText.setVisibility(View.VISIBLE);
			
			// texts
			this.levelText = (TextView)findViewById(R.id.textlevel);
			this.styleText(levelText);
			this.levelText.setVisibility(View.INVISIBLE);
			this.ballsText = (TextView)findViewById(R.id.textballs);
			this.styleText(ballsText);
			this.ballsText.setVisibility(View.INVISIBLE);
			this.goalText = (TextView)findViewById(R.id.textgoal);
			this.styleText(goalText);
			this.goalText.setVisibility(View.INVISIBLE);
			this.touchedText = (TextView)findViewById(R.id.texttouched);
			this.styleText(touchedText);
			this.touchedText.setVisibility(View.INVISIBLE);
			this.scoreText = (TextView)findViewById(R.id.textscore);
			this.styleText(this.scoreText);
			this.scoreText.setVisibility(View.INVISIBLE);
			this.ornamentText = (TextView)findViewById(R.id.textornament);
			this.styleText(ornamentText);
			this.ornamentText.setVisibility(View.INVISIBLE);
			this.scoreLevelText = (TextView)findViewById(R.id.scorelevel);
			this.styleText(scoreLevelText);
			this.scoreLevelText.setVisibility(View.INVISIBLE);
			
			// hand the activity and the view to the game thread
			this.gameThread = this.gameView.getGameThread();
			this.gameThread.setActivity(this);
			this.gameThread.setGameView(this.gameView);
			
			// set the options
			this.loadSettings();
			this.gameThread.setOptions(this.settings);			
					
			// load preferences
			prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			this.level = prefs.getInt("level", 0); // 0 is default value
			this.score = prefs.getInt("score", 0); // 0 is default value
			
			// set level and score
			if(this.level == -1)
			{
				this.level = 0;
			}
					
			// set the game mode and the screen size
			this.gameThread.setFreeMode(true);
			this.gameThread.setScreenSize(displayWidth, displayHeight);
			this.gameView.setActivity(this);
			this.gameView.resumeButton = this.resumeButton;
			this.gameView.restartButton = this.restartButton;
			this.gameView.menuButton = this.menuButton;
			this.gameView.exitButton = this.exitButton;
			this.gameView.levelText = this.levelText;
			this.gameView.ballsText = this.ballsText;
			this.gameView.goalText = this.goalText;
			this.gameView.loadingText = this.loadingText;
			this.gameView.touchedText = this.touchedText;
			this.gameView.scoreText = this.scoreText;
			this.gameView.ornamentText = this.ornamentText;
			this.gameView.scoreLevelText = this.scoreLevelText;
			this.gameView.adView = this.adView;
			break;
			
		// Writes the inverse of the cached value, commits, then reloads so the cache matches the
		// file.
		case R.id.buttonsound:
			
			// this will toggle the prefs
			editor.putBoolean("sound", this.settings[0] == true ? false : true);
			
			// Commit the edits!
		    editor.commit();
		    
			// load settings and update labels
			this.loadSettings();
			this.updateSettingLabels();
			break;
			
		case R.id.buttonmusic:
			
			// this will toggle the prefs
			editor.putBoolean("music", this.settings[1] == true ? false : true);
			
			// Commit the edits!
		    editor.commit();
		    
			// load settings and update labels
			this.loadSettings();
			this.updateSettingLabels();
			
			// stop it
			if(!this.settings[1] && this.music != null)
			{
				// stop the music
				this.music.stop();
			}
			
			// re-init music
			if(this.settings[1] && this.music != null)
			{
				// reload the menu music and play it
				this.music.release();
				this.music = MediaPlayer.create(this.getBaseContext(), R.raw.menu);
				this.playMusic(true);
			}
			break;
		
		// vibration toggle	
		case R.id.buttonvibrate:
						
			// this will toggle the prefs
			editor.putBoolean("vibrate", this.settings[2] == true ? false : true);
					
			// Commit the edits!
		    editor.commit();
		    
			// load settings and update labels
			this.loadSettings();
			this.updateSettingLabels();
			break;
		
		// credits
		case R.id.buttongraphics:
			 // AlertDialog buttons dismiss the dialog by themselves, so the close listener needs
			 // no body.
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setMessage("This game has been made by Tinsel Games and the Holly Lane Team. Credits to www.brushes.example, Pixel Pine, clipart.example");
			 builder.setNegativeButton("Close", new CloseDialogListener(this));
			 builder.show();
					 
			// update labels
			this.updateSettingLabels();
			break;
		
		// back settings menu
		case R.id.buttonback:
			
			// set the layout
			setContentView(R.layout.menu);		
			
			// show the menu
			this.showMenu();
			
			// Commit the edits!
		    editor.commit();
		    
			// load settings and update labels
			this.loadSettings();
			this.updateSettingLabels();
			break;
			
		default:
			break;
		}
	}
	
	/** Sets up the window, reads the screen size and shows the splash screen */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set full screen and remove the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to run before any setContentView call, or the platform
		// throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// read the display metrics
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		Log.e("ChristmasTree", "Metric: density " + dm.density);
		Log.e("ChristmasTree", "Metric: densityDpi " + dm.densityDpi);
		Log.e("ChristmasTree", "Metric: scaledDensity " + dm.scaledDensity);
		Log.e("ChristmasTree", "Metric: heightPixels " + dm.heightPixels);
		// These sizes must be read before any button or text is styled, since styleButton and
		// styleText scale from them.
		this.screenHeight = dm.heightPixels;
		
		Log.e("ChristmasTree", "Metric: widthPixels " + dm.widthPixels);
		this.screenWidth = dm.widthPixels;
		
		Log.e("ChristmasTree", "Metric: density " + dm.xdpi);
		Log.e("ChristmasTree", "Metric: density " + dm.ydpi);
		
		// init the sounds and initialize
		initSounds();
		
		// set the content
		setContentView(R.layout.splash);
		
		// animates
		this.music = MediaPlayer.create(this.getBaseContext(), R.raw.logo);
		// The splash music plays once and does not loop.
		this.playMusic(false);
		Animation splashAnim = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.fade_long);
		splashAnim.setAnimationListener(new SplashAnimationListener(this));
		View splashLayout = findViewById(R.id.splashlayout);
		splashLayout.startAnimation(splashAnim);
	}
	
	/** Callback for the KeyEvent */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/* 
		 * Implement this method to be notified when a key is pressed and
		 * the key is not handled by any of the views(with focus).
		 * Don't confuse this with onKeyUp. This method is called on 
		 * pressing the key. onKeyUp is called on releasing of the key when 
		 * it has not been handled by any of the views(or with focus) that 
		 * receive this event.
		 */
		boolean retVal = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			// Outside a game the menu key does nothing but is still consumed, because retVal stays
			// true.
			if(this.gameThread != null)
			{
				this.gameThread.togglePause();
			}
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		
		}
		return retVal;
	}
		
	/** 
	 * Called when the activity is brought back; restarts the menu music.
	 */
	@Override
	public void onRestart()
	{
		// restart the menu music
		if(this.screenState == 3)
		{
			// Menu music restarts only on the menu screen and only when a player exists.
			if(this.music != null)
			{
				this.playMusic(true);
			}
		}
		
		// run the start
		this.onStart();
	}
	
	// the user leaves the activity
	@Override
	protected void onUserLeaveHint()
	{
		// stop
		if(this.gameThread == null)
		{
			onStop();
		}
		else
		{
			// pause it
			if(this.gameThread.music != null)
			{
				// During a game only the thread's music is paused; the activity's own player is
				// handled below.
				this.gameThread.music.pause();
			}			
		}
		
		// music
		if(this.music != null)
		{
			this.music.pause();
		}
	}
}
