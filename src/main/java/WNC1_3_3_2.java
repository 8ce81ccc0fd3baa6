/*
 * Runs a Processing sketch with a title screen of play buttons and a scripted scene in which a
 * player character and two hopping companions move in a box2d world. draw() branches on
 * programState. In the game state, the SequenceController ticks its head Event, the current Scene
 * steps physics and draws, and Camera sets the view. A scene's constructor queues named events.
 * Each one calls back into currentScene.executeEventByName and ends on a timer or when an alert of
 * its name arrives from clicks, number keys, a door or a companion reaching the player. All inner
 * classes share the applet's fields, and loadScene must create the controller before the scene
 * that fills it.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import krister.Ess.Ess;

import org.jbox2d.collision.shapes.CircleDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.contacts.ContactEdge;

import pbox2d.PBox2D;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Every sprite, scene and controller is an inner class, so they read and write the applet's fields
 * (player, camera, deltaTime, sequenceController and the rest) directly instead of passing them
 * around.
 */
public class WNC1_3_3_2 extends PApplet {

	@Override
	public void stop()
	{
		// Stops the Ess audio library before the applet's own stop runs.
		Ess.stop();
		super.stop();
	}
	/**
	 * Must run before MainMenu, any Scene or any Face is built, because BackGround.reset reads
	 * diagonalLinesThick_img.width and Face copies these image fields; setup calls it just before
	 * creating the menu.
	 */
	public void loadImages()
	{
		// BACKGROUND
		blurredRectangle_img = loadImage("images/background/blurredRectangle.png");
		diagonalLines_img = loadImage("images/background/diagonalLines.png");
		diagonalLinesThick_img = loadImage("images/background/diagonalLinesThick.png");
   		gradient_img = loadImage("images/background/gradient.png");
  		marble_img = loadImage("images/background/marble.png");
  		vignette_img = loadImage("images/whiteVignette.png");
  		
  		grassGround_img = loadImage("images/foreground/grassGround.png");
  		
		playerBody_img = loadImage("images/player/playerBody.png");
		playerArm_img = loadImage("images/player/playerArm.png");
		playerHead_img = loadImage("images/player/playerHead.png");
		
		// The beep and boop fields load the same files; Face only ever copies the beep set.
		beepEyeHappy_img = loadImage("images/buddies/eyeHappy.png");
		boopEyeHappy_img = loadImage("images/buddies/eyeHappy.png");
		beepEyeShut_img = loadImage("images/buddies/eyeShut.png");
		boopEyeShut_img = loadImage("images/buddies/eyeShut.png");
		beepEyeWideOpen_img = loadImage("images/buddies/eyeWideOpen.png");
		boopEyeWideOpen_img = loadImage("images/buddies/eyeWideOpen.png");
		beepMouthHappy_img = loadImage("images/buddies/mouthHappy.png");
		boopMouthHappy_img = loadImage("images/buddies/mouthHappy.png");
		beepMouthSurprised_img = loadImage("images/buddies/mouthSurprised.png");
		boopMouthSurprised_img = loadImage("images/buddies/mouthSurprised.png");
	}
	
	/**
	 * Only loadScene switches to the game state; draw, mousePressed and keyPressed branch on this
	 * value.
	 */
	int PROGRAM_STATE_TITLE_SCREEN = 0;
	int PROGRAM_STATE_GAME = 1;
	int programState;
	
	/**
	 * Ids accepted by loadScene; any other value leaves currentScene as it was while still giving
	 * it a new, empty controller.
	 */
	int SCENE_INTRODUCTION = 0;
	int SCENE_TBC = 1;
	Scene currentScene;
	
	
	
	/**
	 * Set in keyPressed, cleared in keyReleased and reset by every new Scene; Player.controlMath
	 * reads left and right, and Door.draw reads up.
	 */
	boolean keyDown_UP;
	boolean keyDown_DOWN;
	boolean keyDown_LEFT;
	boolean keyDown_RIGHT;
    
	/**
	 * Subtracted from a body's y velocity every update by Player and Buddy, since setup gives the
	 * box2d world zero gravity.
	 */
	float GRAVITY_DEFAULT = 0.6f;
	
	
	
	/**
	 * deltaTime is the seconds between frames, e.g. 25 ms at 40 fps gives 0.025; every countdown
	 * timer subtracts it.
	 */
	int pmillis = 0;
	float deltaTime = 0.0f;
	
	/**
	 * Scene.draw returns early and mousePressed ignores clicks while set, but draw still calls
	 * sequenceController.update, so event timers keep counting during a pause.
	 */
	boolean isPaused;
	
	
	PBox2D box2d;
	/**
	 * Example: a sprite at x 600 px goes to box2d as 600 / 6 = 100 before PBox2D's own conversion,
	 * and positions read back are multiplied by 6 again.
	 */
	static float WS = 6;	// scale between sprite pixel coordinates and the physics coordinates
	/**
	 * Top of the ground box, set by the Scene constructor to 80% of the height; sprites are placed
	 * on it.
	 */
	float groundY;
	
	
	Minim minim;
	AudioPlayer music;
	
	MainMenu mainMenu;

	/**
	 * A controller class that keeps an ordered queue of events and moves on to the next one
	 * when the current event's timer runs out or the alert it waits for arrives.
	 */
	SequenceController sequenceController;
	/**
	 * Replaced by MainMenu and by every Scene constructor; BackGround, Rectangle, Poll and
	 * Scene.draw all place themselves relative to its x, y and zoom.
	 */
	Camera camera;
	/**
	 * Non-null only while a poll is on screen; every event execution and destroyAllObjects clear
	 * it.
	 */
	Poll poll;
	
	Player player;
	Beep beep;
	Boop boop;
	
	/**
	 * Untyped lists holding Boundary, Particle and Door objects, cast on each read;
	 * destroyAllObjects walks boundaries and particles to free their bodies.
	 */
	ArrayList boundaries;
	ArrayList particles;

	
	ArrayList doors;

	PImage blurredRectangle_img;
	PImage diagonalLines_img;
	PImage diagonalLinesThick_img;
	PImage gradient_img;
	PImage grassGround_img;
	PImage marble_img;
	PImage vignette_img;
	PImage playerBody_img;
	PImage playerArm_img;
	PImage playerHead_img;
	PImage beepEyeHappy_img;
	PImage beepEyeShut_img;
	PImage beepEyeWideOpen_img;
	PImage beepMouthHappy_img;
	PImage beepMouthSurprised_img;
	PImage boopEyeHappy_img;
	PImage boopEyeShut_img;
	PImage boopEyeWideOpen_img;
	PImage boopMouthHappy_img;
	PImage boopMouthSurprised_img;

	/**
	 * Builds its own camera and a type-1 background; clicking any of its buttons starts the
	 * introduction scene.
	 */
	class MainMenu
	{
		PlayButton[] playButtons;
		BackGround bg;
		
		class PlayButton
		{
			float x, y;
			/**
			 * Size in pixels; the hit test treats x, y as the centre, matching rectMode(CENTER)
			 * from setup.
			 */
			float w = 190;
			float h = 90;
			
			PlayButton(float x_, float y_)
			{
				// Takes fractions of the sketch size, e.g. 0.3 of a width of 1024 puts the centre
				// at 307.2 px.
				x = x_ * width;
				y = y_ * height;
			}
			
			public void draw()
			{
				pushMatrix();
				translate(x, y);
				// Tests the mouse against the centred box; draw() calls camera() right after the
				// menu, so the menu is drawn in the default view where mouse and sketch
				// coordinates line up.
				boolean isButtonActive = (mouseX > x - w*0.5f) && (mouseX < x + w*0.5f) && (mouseY > y - h*0.5f) && (mouseY < y + h*0.5f);
				
				// Colours are hue, saturation and brightness because setup switches to
				// colorMode(HSB).
				if(isButtonActive)
		    		fill(120, 255, 255);
				else
		    		fill(54, 255, 255);
				
				stroke(54, 255, 200);
				strokeWeight(2);
				
				
	    		rect(0, 0, w, h);

	    		fill(255);
	    		textAlign(CENTER);
	    		textSize(h*0.7f);
	    		text("PLAY", 0, 20);
	    		// Checked every frame while the button is hovered, so the first frame with the
	    		// mouse down loads the scene and switches programState.
	    		if(isButtonActive && mousePressed)
	    			loadScene(SCENE_INTRODUCTION);
	    		
	    		popMatrix();
	    		
			}
		}
		
		MainMenu()
		{
			camera = new Camera();
			camera.reset();
			
			
			// Type 1 is the gradient plus thick diagonal line tiles.
			bg = new BackGround(1);
			
			// bg properties
			bg.Hue = 128;
			bg.Saturation = 100;
			bg.Brightness = 255;

			// Three columns by four rows, all twelve starting the same scene.
			playButtons = new PlayButton[12];

			// 1st row
			 playButtons[0] = new PlayButton(0.3f, 0.4f);
			 playButtons[1] = new PlayButton(0.5f, 0.4f);
			 playButtons[2] = new PlayButton(0.7f, 0.4f);

			// 2nd row
			 playButtons[3] = new PlayButton(0.3f, 0.55f);
			 playButtons[4] = new PlayButton(0.5f, 0.55f);
			 playButtons[5] = new PlayButton(0.7f, 0.55f);

			// 3rd row
			 playButtons[6] = new PlayButton(0.3f, 0.7f);
			 playButtons[7] = new PlayButton(0.5f, 0.7f);
			 playButtons[8] = new PlayButton(0.7f, 0.7f);

			// 4th row
			 playButtons[9] = new PlayButton(0.3f, 0.85f);
			 playButtons[10] = new PlayButton(0.5f, 0.85f);
			 playButtons[11] = new PlayButton(0.7f, 0.85f);
		}
		
		public void draw()
		{
			bg.draw();
			
			fill(0);
			textAlign(CENTER);
			textSize(72);
    		text("\"What's Next, Captain?\"", width*0.5f, 80);
			
			for(int i = 0; i < playButtons.length; i++)
			{
				playButtons[i].draw();
			}
		}
	}
	
	/**
	 * The head of eventQueue is the running event; when it ends, executeNextEvent drops it and
	 * runs the new head.
	 */
	class SequenceController
	{
		Event[] eventQueue;

		
		SequenceController()
		{
			eventQueue = new Event[0];
		}
		
		public void addLinear(String functionName)
		{
			// A negative time turns off the countdown in Event.update, so the event can only end
			// through an alert.
			addLinear(functionName, -1.0f);
		}
		public void addLinear(String functionName, float timeUntilNextEvent)
		{
			Event event = new Event(functionName, timeUntilNextEvent);
			// Processing's append returns a new array one longer, which needs the cast; queue
			// order is the order of addLinear calls.
			eventQueue = (Event[]) append(eventQueue, event);
		}
		public void addLinear(String functionName, String alertName)
		{
			Event event = new Event(functionName, alertName);
			eventQueue  = (Event[]) append(eventQueue, event);
		}
		
		/**
		 * Runs the first event with no payload and does nothing on an empty queue; loadScene calls
		 * it after the scene constructor has filled the queue.
		 */
		public void start()
		{
			if(eventQueue.length <= 0)
				return;

				eventQueue[0].execute(null);
		}
		
		/**
		 * The payload of the alert that ended the old head goes to the new head, e.g. the
		 * "optionA" that ends pollBestEver is handed to pollBestEverResponse.
		 */
		public void executeNextEvent(String payload)
		{
			// subset(array, 1) returns the array without its first element.
			eventQueue = (Event[]) subset(eventQueue, 1);

			if(eventQueue.length > 0)
				eventQueue[0].execute(payload);
			
			// if our new first event is meant to execute upon start, then execute it.
			if(eventQueue.length > 0 && eventQueue[0].alertName == null)
				executeNextEvent(null);
		}
		
		/**
		 * Only the head event counts down; timers on later events don't start until they reach the
		 * head.
		 */
		public void update()
		{
			if(eventQueue.length > 0)
				eventQueue[0].update();
		}
		
		public void alert(String alertName)
		{
			alert(alertName, null);
		}
		/**
		 * Alerts go only to the head event and are not stored, so a "mousePressed" while the head
		 * waits for "playerChoice" is simply dropped.
		 */
		public void alert(String alertName, String payload)
		{
			if(eventQueue.length > 0)
				eventQueue[0].alert(alertName, payload);
		}
	}
	
	/**
	 * One scripted step: a name passed to the scene, plus either a countdown in seconds or the
	 * alert name that ends it.
	 */
	class Event
	{
		String functionName;
		String alertName;
		float timeUntilNextEvent;
		
		Event(String functionName_, float timeUntilNextEvent_)
		{
			functionName = functionName_;
			timeUntilNextEvent = timeUntilNextEvent_;
			// Every alert name sent in this sketch is non-empty, so a timed event is ended only by
			// its timer.
			alertName = "";	// a little hacky, but this is quick
		}
		
		Event(String functionName_, String alertName_)
		{
			functionName = functionName_;
			timeUntilNextEvent = -1;
			alertName = alertName_;
		}
		
		/**
		 * Counts down in seconds, e.g. 2.0 ends after about 80 frames at 0.025 s each; ending
		 * removes the event from the queue, so it ends only once.
		 */
		public void update()
		{
			if(timeUntilNextEvent >= 0)
			{
				timeUntilNextEvent -= deltaTime;
				if(timeUntilNextEvent <= 0)
					onEventEnded(null);
			}
		}
		
		public void alert(String alertName_, String payload)
		{
			// The incoming name must be non-null; every caller passes a literal or a built string.
			if(alertName_.equals(alertName))
				onEventEnded(payload);
		}
		
		public void onEventEnded(String payload)
		{
			// Goes through the global controller, not a stored owner, so it always advances
			// whichever controller loadScene created last.
			sequenceController.executeNextEvent(payload);
		}
		
		public void execute(String payload)
		{
			// The scene decides what the name means; Scene's base version only clears speech and
			// overlays.
			currentScene.executeEventByName(functionName, payload);
		}
	}
	
	/**
	 * Numbers each option from 1; keys 1 to 4 in keyPressed send optionA to optionD, so the
	 * printed number matches the payload letter.
	 */
	class Poll
	{
		String textString;
		
		Poll(String ... optionStrings)
		{
			int i = 1;
			textString = "";

			for(String str : optionStrings)
			{
				// Example: Poll("Yes", "No") gives "1 - Yes\n2 - No\n".
				textString += "" + (i++) + " - " + str + "\n";
			}
		}
		
		public void draw()
		{
			pushMatrix();
			
			// Moves to the top-left of the visible area: camera.x - width/2 is the left edge at
			// zoom 1, and (1 - zoom)*width/2 moves it inward as the view narrows. At zoom 0.5 and
			// width 1024 this is camera.x - 256, half of the 512 units then visible.
			translate(camera.x - width*0.5f + (1 - camera.zoom)*width*0.5f, camera.y - height*0.5f + (1 - camera.zoom)*height*0.5f);
			
			textAlign(LEFT, TOP);
			// Scaling by zoom keeps the on-screen size constant, e.g. 21 units at zoom 0.5 show as
			// 42 pixels.
			textSize(42 * camera.zoom);
			fill(0, 200);
			// A dark copy 2 px down and right is drawn first as a shadow.
			text(textString, 20 + 2, 20 + 2);
			fill(250);
			text(textString, 20, 20);
			
			popMatrix();
		}
	}

	public void settings()
	{
		// A 3D renderer is needed for the camera() calls that Camera uses to zoom.
		size(1024, 768, OPENGL);
	}

	/**
	 * The box2d world must exist before any body is created, and images must load before MainMenu
	 * builds its background.
	 */
	public void setup()
	{
		colorMode(HSB);
		frameRate(40);
		// Every rect in the sketch is centred on its x, y, which Boundary, Door and the button hit
		// test rely on.
		rectMode(CENTER);
		
		programState = PROGRAM_STATE_TITLE_SCREEN;
		
		// Initialize box2d physics and create the world
		box2d = new PBox2D(this);
		box2d.createWorld();
	    // We are setting a custom gravity
		box2d.setGravity(0, 0);

		minim = new Minim(this);
		music = minim.loadFile("sounds/backgroundMusic.mp3");
		
		loadImages();
		mainMenu = new MainMenu();
	}
	
	public void draw()
	{
		// Time since the previous frame in seconds, from pmillis stored at the end of the last
		// draw.
		deltaTime = (millis() - pmillis) / 1000.0f;
				
		if(programState == PROGRAM_STATE_TITLE_SCREEN)
		{
			mainMenu.draw();
			// Restores Processing's default view after the menu has drawn.
			camera();
		}
		else if(programState == PROGRAM_STATE_GAME)
		{
			// Runs before the scene draws, so an event ended by its timer takes effect in the same
			// frame.
			sequenceController.update();

			// unfortunately, i'm changing the matrix and it's scaring me
			currentScene.draw();
			camera.draw();
		}
		// Stamped after all work, so the next deltaTime covers the whole frame.
		pmillis = millis();
	}

	/**
	 * One click does one thing, in this order: it finishes Beep's half-typed line, then Boop's,
	 * then the player's, and only when all are fully shown does it send the "mousePressed" alert.
	 */
	public void mousePressed()
	{
		 if(programState == PROGRAM_STATE_GAME)
		 {
			if(isPaused)
				return;
			
			// if buddies have stuff to say, they get precedence
			if(!beep.speechBubble.hasTextBeenRead())
				beep.speechBubble.fastForwardText();
			else if(!boop.speechBubble.hasTextBeenRead())
				boop.speechBubble.fastForwardText();
			// then the player says his lines, derrr
			else if(!player.speechBubble.hasTextBeenRead())
				player.speechBubble.fastForwardText();
		  		
	    	// if there's an event that's waiting for a mouse click
	    	else
	    		sequenceController.alert("mousePressed");
	    }
	}

	public void keyPressed()
	{
    	// Arrow keys or WASD set the movement flags.
    	if (keyCode == UP || keyCode == 'w' || keyCode == 'W')
    		keyDown_UP = true;
    	if (keyCode == DOWN || keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_DOWN)
    		keyDown_DOWN = true;
    	if (keyCode == LEFT || keyCode == KeyEvent.VK_A || keyCode == KeyEvent.VK_LEFT)
    		keyDown_LEFT = true;
    	if (keyCode == RIGHT || keyCode == KeyEvent.VK_D || keyCode == KeyEvent.VK_RIGHT)
    		keyDown_RIGHT = true;

    	// Enter loads the introduction from any state, restarting it if it is already running.
    	if(keyCode == KeyEvent.VK_ENTER)
    	{
    		loadScene(SCENE_INTRODUCTION);
    	}

    	// Before the first scene there is no sequence controller to hand a choice to.
    	if(programState == PROGRAM_STATE_GAME)
    	{
    		// Keys 1 to 4 become the payloads optionA to optionD, which only an event waiting on
    		// "playerChoice" will accept.
    		if(key == '1')
    		{
    			sequenceController.alert("playerChoice", "optionA");
    		}
    		else if(key == '2')
    		{
    			sequenceController.alert("playerChoice", "optionB");
    		}
    		else if(key == '3')
    		{
    			sequenceController.alert("playerChoice", "optionC");
    		}
    		else if(key == '4')
    		{
    			sequenceController.alert("playerChoice", "optionD");
    		}
    	}
    	
		// PAUSE TOGGLER
		if(key == KeyEvent.VK_ESCAPE)
		{
		    key = 0; // to prevent our app from quitting when we press esc
		    isPaused = !isPaused;
		}
	}

	public void keyReleased()
	{
	  // Clears the same flags the press handler set.
	  if (keyCode == UP || keyCode == KeyEvent.VK_W || keyCode == 'w')
	    keyDown_UP = false;
	  if (keyCode == DOWN || keyCode == KeyEvent.VK_S || keyCode == 's')
	    keyDown_DOWN = false;
	  if (keyCode == LEFT || keyCode == KeyEvent.VK_A || keyCode == 'a')
	    keyDown_LEFT = false;
	  if (keyCode == RIGHT || keyCode == KeyEvent.VK_D || keyCode == 'd')
	    keyDown_RIGHT = false;
	}

	
	
	
	/**
	 * Same steps as Scene.hideAllSpeechBubbles; calls from inside a scene resolve to the Scene
	 * version.
	 */
	public void hideAllSpeechBubbles()
	{
		beep.speechBubble.disappear();
		boop.speechBubble.disappear();
		player.speechBubble.disappear();
	}
	
	public void makeBeepAndBoopExcited()
	{
		// Adds to the current velocity: opposite sideways pushes plus an upward one, since box2d's
		// y axis points up.
		beep.addVelocity(-5, 10);
		boop.addVelocity(5, 10);
		beep.setState(beep.STATE_EXCITED);
		// The state constants are per-instance fields with the same value in every Buddy, so
		// Beep's constant works for Boop.
		boop.setState(beep.STATE_EXCITED);
	}
	
	/**
	 * The order matters: the new controller must exist before the scene constructor calls
	 * addLinear on it, and start runs only after the queue is filled.
	 */
	public void loadScene(int scene)
	{
		programState = PROGRAM_STATE_GAME;
		music.loop();
		sequenceController = new SequenceController();
		
		if(scene == SCENE_INTRODUCTION)
		{
			currentScene = new SceneIntroduction();
		}
		else if(scene == SCENE_TBC)
		{
			currentScene = new SceneTBC();
		}
		
		sequenceController.start();
	}
	
	
	/**
	 * Scenes control the actual gameplay. Anything about going from one scene to the other is the
	 * sequenceController.
	 * 
	 * Scenes are more about buddy talk, which you can't control.
	 */
	class Scene
	{
		/**
		 * Subclasses declare their own id field, which hides this one.
		 */
		int id = -1;
		BackGround bg;
		/**
		 * Drawn under the camera while non-null; cleared by every event.
		 */
		String screenTextOverlay;
		
		/**
		 * Runs before each subclass constructor: it frees the previous scene's bodies, then
		 * rebuilds the camera, sprites, lists and ground so the subclass can reposition them.
		 */
		Scene()
		{
			destroyAllObjects();
			camera = new Camera();
			
			bg = new BackGround(0);

			player = new Player();
			beep = new Beep();
			boop = new Boop();
			
			boundaries = new ArrayList();
			doors = new ArrayList();
			particles = new ArrayList();
			
			isPaused = false;
			keyDown_RIGHT = false;
			keyDown_LEFT = false;
			keyDown_DOWN = false;
			keyDown_UP = false;
			
			groundY = height*0.8f;
			float boundHeight = height - groundY;
			// The ground fills the strip below groundY. At height 768, groundY is 614.4, so the
			// box is 153.6 tall and centred at 691.2. The thin walls sit just outside the left and
			// right edges.
			boundaries.add(new Boundary(width*0.5f, groundY + boundHeight*0.5f, width, boundHeight, 0));
			boundaries.add(new Boundary(-10, height*0.5f, 5, height, 0));
			boundaries.add(new Boundary(width + 10, height*0.5f, 5, height, 0));

			// goTo moves the box2d body as well as x and y; setting x or y alone would be
			// overwritten by the body's position on the next update.
			player.goTo(width*0.5f, groundY);
			beep.goTo(width*0.4f, groundY);
			boop.goTo(width*0.6f, groundY);
			
			// put the sprites on the ground
			player.y = groundY;
			beep.y = groundY;
			boop.y = groundY;
			
			// frame pacer
			pmillis = millis();
		}
		/**
		 * Physics steps first so the sprite updates read the new positions; the grass is drawn
		 * after the boundaries and before the sprites so characters stand in front of it.
		 */
		public void draw()
		{
			if(isPaused)
				return;
			
			// Advances the world one fixed step per frame, independent of deltaTime.
			box2d.step();
			background(255);
			bg.draw();

			for(int i = 0; i < boundaries.size(); i++)
			{
				((Boundary)boundaries.get(i)).draw();
			}
			
			for(int i = 0; i < particles.size(); i++)
			{
				((Particle)particles.get(i)).draw();
			}

			for(int i = 0; i < doors.size(); i++)
			{
				((Door)doors.get(i)).draw();
			}
			
			player.update();
			beep.update();
			boop.update();
			// The grass strip starts 70 px above groundY so it overlaps the sprites' feet.
			image(grassGround_img, 0, groundY - 70, width, 200);
			player.draw();
			beep.draw();
			boop.draw();

			// print that poll man
			if(poll != null)
				poll.draw();
			
			
			// print "click to continue" when the program is waiting for a click
			if(sequenceController.eventQueue.length > 0 && sequenceController.eventQueue[0].alertName == "mousePressed")
			{
				fill(0, 200);
				textAlign(CENTER, TOP);
				textSize(18);
				// Centred on camera.x; the y expression is the top of the visible area, derived as
				// in Poll.draw.
				text("click to continue", camera.x, camera.y - height*0.5f + (1 - camera.zoom)*height*0.5f);
			}


			// print the screen text overlay
			if(screenTextOverlay != null)
			{
				fill(0, 200);
				textAlign(CENTER);
				textSize(24);
				textLeading(32);
				// Centred horizontally on the camera, a quarter screen height below its centre,
				// wrapped in a 500 by 600 box.
				text(screenTextOverlay, camera.x, camera.y + height*0.25f, 500, 600);
			}
			
			
			// Covers the view at zoom 1, centred on the camera, tinted black at low alpha.
			tint(0, 64);
			image(vignette_img, camera.x - width*0.5f, camera.y - height*0.5f, width, height);
			noTint();
		}

		/**
		 * Each event starts from an empty screen and then sets only the bubbles, poll or overlay
		 * it needs; subclass overrides call this first.
		 */
		public void executeEventByName(String functionName, String payload)
		{
			hideAllSpeechBubbles();
			
			screenTextOverlay = null;
			poll = null;
		}
		
		public void hideAllSpeechBubbles()
		{
			beep.speechBubble.disappear();
			boop.speechBubble.disappear();
			player.speechBubble.disappear();
		}
		
		public void makeBeepAndBoopExcited()
		{
			beep.addVelocity(-5, 10);
			boop.addVelocity(5, 10);
			beep.setState(beep.STATE_EXCITED);
			boop.setState(beep.STATE_EXCITED);
		}
	}
	
	/**
	 * Null checks cover the first Scene, built before any sprites or lists exist; particles
	 * without a body are skipped.
	 */
	public void destroyAllObjects()
	{
		poll = null;
		doors = null;
		if(beep != null)
			beep.killBody();
		if(boop != null)
			boop.killBody();
		if(player != null)
			player.killBody();
		
		if(boundaries != null)
		{
			for(int i = 0; i < boundaries.size(); i++)
			{
				((PhysicsObject)boundaries.get(i)).killBody();
			}
		}
		
		if(particles != null)
		{
			for(int i = 0; i < particles.size(); i++)
			{
				Particle p = (Particle)particles.get(i);
				if(p.body != null)
					p.killBody();
			}
		}
	}
	
	/**
	 * Queues the whole scripted introduction in its constructor and maps each event name to
	 * actions in executeEventByName.
	 */
	class SceneIntroduction extends Scene
	{
		int id = SCENE_INTRODUCTION;
		
		SceneIntroduction()
		{
			// Overrides the base constructor's 40% and 60% spots, putting the companions 110 px
			// from each edge.
			beep.goTo(110, groundY);
			boop.goTo(width - 110, groundY);

			// Setting zoom and target together and snapping to the player means the scene opens
			// with no easing.
			camera.zoom = camera.zoomTarget = 0.5f;
			camera.targetSprite = player;
			camera.goToTarget();
			
			// some fairly booooing speech
			sequenceController.addLinear("playerAnnounceSelf1", "mousePressed");
			sequenceController.addLinear("playerAnnounceSelf2", "mousePressed");
			sequenceController.addLinear("sidenote1", "mousePressed");
			sequenceController.addLinear("playerAnnounceSelf3", "mousePressed");
			sequenceController.addLinear("beepBoopGoToPlayer", "BeepReachedPlayer");
			sequenceController.addLinear("pollBestEver", "playerChoice");
			sequenceController.addLinear("pollBestEverResponse", "mousePressed");
			sequenceController.addLinear("pollBreakFourthWall", "playerChoice");
			sequenceController.addLinear("pollBreakFourthWallResponse", "mousePressed");
			sequenceController.addLinear("pollMenialChoices", "playerChoice");
			sequenceController.addLinear("pollMenialChoicesResponse", "mousePressed");
			sequenceController.addLinear("revealDoors", "mousePressed");
			sequenceController.addLinear("boopScary", "mousePressed");
			sequenceController.addLinear("doYouKnowWhichDoor", "mousePressed");
			sequenceController.addLinear("ofCourseIKnowWhichDoor", "mousePressed");
			sequenceController.addLinear("illTakeYouThereNow", "doorOpened");
			// Has no alert; it doesn't need to end, because loadScene replaces the controller.
			sequenceController.addLinear("advanceToNextScene");
		}
		
		@Override
		public void executeEventByName(String functionName, String payload)
		{
			// Clears bubbles, overlay and poll before the new event's actions.
			super.executeEventByName(functionName, payload);
			
			// make player say something
			if(functionName == "playerAnnounceSelf1")
			{
				// Keeps the player still through the dialogue until illTakeYouThereNow unlocks it;
				// Player's constructor starts locked too.
				player.isMovementLocked = true;
				player.speak("Ahh, this is the life! Being the captain in an ambiguously styled environment.");
			}
			else if(functionName == "playerAnnounceSelf2")
			{
				player.speak("Game-jam quality? Pah! 48 hours is no match for the Captain.");
			}
			else if(functionName == "sidenote1")
			{
				screenTextOverlay =
					"DEVELOPER'S NOTE:\n" +
					"I bit off so much more than I could chew. I built all of the systems and ran out of time to make content.\nWell, whatever.\n-Alex\n";
			}
			else if(functionName == "playerAnnounceSelf3")
			{
				player.speak("Yep! What an incredible, finished product we have here.");
			}
			else if(functionName == "beepBoopGoToPlayer")
			{
				// A null target makes the camera drift back to the screen centre while the zoom
				// eases to 0.75.
				camera.zoomTarget = 0.75f;
				camera.targetSprite = null;
				
				// boys, so excited that they come running
				beep.setState(beep.STATE_FOLLOWING_PLAYER);
				// Following makes them hop toward the player until Buddy.followingPlayerMath sends
				// the ReachedPlayer alert.
				boop.setState(beep.STATE_FOLLOWING_PLAYER);
			}
			
			else if(functionName == "pollBestEver")
			{
				// Stops the following hops once they have arrived.
				beep.setState(beep.STATE_IDLE);
				boop.setState(beep.STATE_IDLE);

				beep.speak("Captain! Captain! Will this game be the best ever??");
				// Two options, so keys 1 and 2 answer it.
				poll = new Poll("Yes", "Absolutely");
			}
			else if(functionName == "pollBestEverResponse")
			{
				// Both options lead to the same line; a payload of optionC or optionD matches no
				// branch, so nothing is said and the event still waits for a click.
				if(payload == "optionA")
					executeEventByName("pBER_A", null);
				else if(payload == "optionB")
					executeEventByName("pBER_A", null);
			}
			else if(functionName == "pBER_A")
			{
				beep.speak("You're so cool! Of COURSE it will be!!");
			}


			// Aaahh, we're all dying to know
			else if(functionName == "pollBreakFourthWall")
			{
				beep.speak("Will this game break the fourth wall?");
				poll = new Poll("Yes", "No");
			}
			else if(functionName == "pollBreakFourthWallResponse")
			{
				if(payload == "optionA")
					executeEventByName("pBFWR_A", null);
				else if(payload == "optionB")
					executeEventByName("pBFWR_A", null);
			}
			else if(functionName == "pBFWR_A")
			{
				beep.speak("Wow, I can't wait to see the repercussions of THAT response!");
			}
			
			
			// HOW IS THIS GAME ADVENTURE TIME
			else if(functionName == "pollMenialChoices")
			{
				boop.speak("Wait. Is this game all about menial choices like these, and your input irrelevant?");
				// Three options; key 4 sends optionD, which the response event does not handle.
				poll = new Poll("Let's go on an adventure!", "Who wants ice cream?", "Video games are the new black!");
			}
			else if(functionName == "pollMenialChoicesResponse")
			{
				if(payload == "optionA")
					executeEventByName("pollMenialResponse_A", null);
				else if(payload == "optionB")
					executeEventByName("pollMenialResponse_B", null);
				else if(payload == "optionC")
					executeEventByName("pollMenialResponse_C", null);
				
			}
			else if(functionName == "pollMenialResponse_A")
			{
				beep.speak("Yay, yay!");
				boop.speak("I LOVE adventures!!");
				// Resolves to Scene.makeBeepAndBoopExcited.
				makeBeepAndBoopExcited();
			}
			else if(functionName == "pollMenialResponse_B")
			{
				beep.speak("Yummmmm!");
				boop.speak("Ice cream is my favorite flavor!!!");
				makeBeepAndBoopExcited();
			}
			else if(functionName == "pollMenialResponse_C")
			{
				beep.speak("Profound!");
				boop.speak("Captain, you're the real trendsetter!");
				makeBeepAndBoopExcited();
			}
			else if(functionName == "revealDoors")
			{
				camera.zoomTarget = 1.0f;
				// Door types 0 and 1 stand 100 px in from each edge, 30 px above the ground.
				doors.add(new Door(0, 100, groundY - 30));
				doors.add(new Door(1, width - 100, groundY - 30));
				
				player.speak("Look out! One of these doors leads to FUN ADVENTURES, while the other leads to IMMEDIATE PERIL.");
				beep.setState(beep.STATE_IDLE);
				boop.setState(beep.STATE_IDLE);
			}
			else if(functionName == "boopScary")
			{
				boop.speak("Scary!");
				boop.setState(beep.STATE_EXCITED);
			}
			else if(functionName == "doYouKnowWhichDoor")
			{
				beep.speak("Captain! Do you know which door is which??");
				boop.setState(beep.STATE_IDLE);
			}
			else if(functionName == "ofCourseIKnowWhichDoor")
			{
				player.speak("Ha! Of course I know which door leads to the fun!");
			}
			else if(functionName == "illTakeYouThereNow")
			{
				// Unlocking lets the player walk to a door; holding up over it makes Door.draw
				// send "doorOpened", which ends this event.
				player.isMovementLocked = false;
				player.speak("I'll take you there now!");
				
				beep.setState(beep.STATE_FOLLOWING_PLAYER);
				boop.setState(beep.STATE_FOLLOWING_PLAYER);
			}
			
			
			// I guess I just have to manually call this at the end... maybe
			else if(functionName == "advanceToNextScene")
			{
				// Replaces currentScene and sequenceController, so the rest of this queue is left
				// behind.
				loadScene(SCENE_TBC);
			}
			
			

			else
				println("ERROR! We tried to execute an event that we didn't specify the outcome for: " + functionName);
		}
	}
	
	/**
	 * Queues no events and overrides draw, so it shows only a dark screen with text at the camera
	 * position.
	 */
	class SceneTBC extends Scene
	{
		int id = SCENE_TBC;
		
		SceneTBC()
		{
			// Lets the player move, though this scene's draw never calls player.update.
			player.isMovementLocked = false;
			beep.goTo(width*0.3f, groundY);
			boop.goTo(width*0.7f, groundY);

			// Zooms to 0.8 and snaps to the player, so the text is drawn where the camera already
			// looks.
			camera.zoom = camera.zoomTarget = 0.8f;
			camera.targetSprite = player;
			camera.goToTarget();
			
			screenTextOverlay = "TO BE CONTINUED....";

			beep.setState(beep.STATE_EXCITED);
			boop.setState(boop.STATE_EXCITED);
		}
		
		@Override
		public void draw()
		{
			// Unlike Scene.draw, this doesn't step physics or draw any sprite.
			background(32);

			fill(255);
			textAlign(CENTER);
			textSize(72);
    		text("TO BE CONTINUED....", camera.x, camera.y);
		}
		
	}

	/**
	 * A fixed box whose userData string is what Player and Buddy test for when deciding they are
	 * grounded.
	 */
	class Boundary extends PhysicsObject
	{
		Boundary(float x_, float y_, float w_, float h_, float a_)
		{
			x = x_;
			y = y_;
			w = w_;
			h = h_;
			angle = a_;
			
			makeBody();
			updatePos();
		}
		
		// Here's our function that adds the boundary to the Box2D world
		public void makeBody()
		{
			// Freeing any existing body first means a second makeBody doesn't leave a stray body
			// in the world.
			killBody();
			// setAsBox takes half sizes, scaled like positions, e.g. the 1024 px ground gives
			// scalarPixelsToWorld(512) / 6.
			float widthWorld = box2d.scalarPixelsToWorld(w*0.5f) / WS;
			float heightWorld = box2d.scalarPixelsToWorld(h*0.5f) / WS;
			
			Vec2 posPixel = new Vec2(x / WS, y / WS);
			PolygonDef sd = new PolygonDef();
			sd.setAsBox(widthWorld, heightWorld);
			
			
			// Parameters that affect physics
			sd.density = 0;
			sd.friction = 2;

			// Category 2 is in the mask of particles and the player, so both collide with
			// boundaries.
			sd.filter.categoryBits = 2;
		
			// Define the body itself
			BodyDef bd = new BodyDef();
			// Java interns string literals, so the == tests against "boundary" in the ground
			// checks match this same object.
			bd.userData = "boundary";
		
			// Set its position
			bd.position.set(box2d.coordPixelsToWorld(posPixel));
			body = box2d.createBody(bd);
		
			// Attach the shape to the body
			body.createShape(sd);
		}
		
		/**
		 * Reads the body's position back into scaled pixel coordinates.
		 */
		public void updatePos()
		{
			// May not be totally efficient but right now I'm not
			// terribly worried about it!
			x = box2d.getBodyPixelCoord(body).x * WS;
			y = box2d.getBodyPixelCoord(body).y * WS;
		}
		
		public void draw()
		{
			pushMatrix();
			translate(x, y);
			// Negated because box2d's y axis points up while the screen's points down.
			rotate(-angle);
			drawBody();
			popMatrix();
		}
		
		public void drawBody()
		{
			fill(0, 200);
			noStroke();
			rect(0, 0, w, h);
		}

		/**
		 * Unlike PhysicsObject.killBody, this has no try/catch, so a failure in destroyBody
		 * propagates.
		 */
		@Override
		public void killBody()
		{
			if(body != null)
				box2d.destroyBody(body);
		}
	}
	

	/**
	 * A small box body that fades out and removes itself from particles once fully transparent.
	 */
	class Particle
	{
		Body body;
		
		int myColor;
		float w;
		float h;
		float theta;
		
		float transparency;
		float transparencyVel;
		float gravity;
		

		int type;
		
		Particle(int type, float x, float y, float xVel, float yVel, float transparency_)
		{
			this.type = type;
			
			// Every particle is 10 by 10 px.
			w = h = 10;
			makeBody(new Vec2(x/WS, y/WS), w, h);
			// Replaces the random velocity that makeBody just set with the caller's values.
			body.setLinearVelocity(new Vec2(xVel, yVel));
			body.setAngularVelocity(random(-20, 20));
			
			transparency = transparency_;
			
			// Type 1 fades faster with lighter gravity, e.g. from 255 at -2 per frame it lasts
			// about 128 frames, against about 510 frames at -0.5.
			if(type == 1)
			{
				gravity = 0.3f;
				transparencyVel = -2;

				myColor = color(random(48, 68), 255, 220);
			}
			else
			{
				gravity = 0.5f;
				transparencyVel = -0.5f;

				myColor = color(random(0, 255), 160, 255);
			}
		}
	
		public void killBody()
		{
			box2d.destroyBody(body);
		}
		
		// Is the particle ready for deletion?
		public boolean done()
		{
		// Let's find the screen position of the particle
			Vec2 pos = box2d.getBodyPixelCoord(body);
		
			// Is it off the bottom of the screen?
			if(pos.y > height + w*h)
			{
				killBody();
				return true;
			}
			return false; 
		}
	
		// Draws the particle rotated, fading it out and removing it once it is fully transparent
		public void draw()
		{
			Vec2 posPixel = box2d.getBodyPixelCoord(body);
			// Scales box2d's pixel coordinates back to sketch pixels with WS.
			posPixel.x *= WS;
			posPixel.y *= WS;
			theta = body.getAngle();
			
			// add some gravity
			body.setLinearVelocity(new Vec2(body.getLinearVelocity().x, body.getLinearVelocity().y - gravity));
			
			transparency += transparencyVel;
			// The particle is still drawn this frame after removing itself.
			if(transparency < 0)
			{
				killBody();
				particles.remove(this);
			}
		
			pushMatrix();
			translate(posPixel.x, posPixel.y);
			rotate(theta);
			drawBody();
			popMatrix();
		}

		public void drawBody()
		{
			fill(myColor, transparency);
			rect(0, 0, w, h);
		}
		
		public void makeBody(Vec2 posVectorPixel, float w_, float h_)
		{
			PolygonDef sd = new PolygonDef();
			sd.setAsBox(box2d.scalarPixelsToWorld(w_/2f) / WS, box2d.scalarPixelsToWorld(h_/2f) / WS);
			
			// Parameters that affect physics
			sd.density = 1;
			sd.friction = 0.5f;
			sd.restitution = 0.4f;
			
			// Category 4 with mask 2 means particles collide only with category-2 shapes
			// (boundaries and the player), not with each other.
			sd.filter.categoryBits = 4;
			sd.filter.maskBits = 2;
		
			// Define the body itself
			BodyDef bd = new BodyDef();
		
			// Set its position
			bd.position.set(box2d.coordPixelsToWorld(posVectorPixel));
			body = box2d.createBody(bd);
		
			// Attach the shape to the body
			body.createShape(sd);

			body.setMassFromShapes();
			
			
			// Give it some initial random velocity
			body.setLinearVelocity(new Vec2(random(-5, 5), random(2, 5)));
			body.setAngularVelocity(random(-5, 5));
		}
	}

	/**
	 * Has no body; it only draws itself and watches the player's x to raise "doorOpened".
	 */
	class Door extends Sprite
	{
		boolean isPlayerOverMe;
		int type = 0;	// sent as the payload of the doorOpened alert
		
		Door(int type_, float x_, float y_)
		{
			type = type_;
			x = x_;
			y = y_;
			
			w = 100;
			h = 180;
		}

		public void draw()
		{
			// Only horizontal distance counts, so the player's centre within 100 px either side of
			// the door's centre is "over" it.
			isPlayerOverMe = abs(x - player.x) < w;

			// pulse the alpha while the player is over me
			float alpha = 255;
			if(isPlayerOverMe)
				alpha = 140 + 40*sin(frameCount*0.3f);
		
			noStroke();

			pushMatrix();
			translate(x, y);
			
			fill(230);
			// The frame is 20 px larger and centred h/2 above y, so the door's bottom edge sits at
			// y.
			rect(0, -h*0.5f, w + 20, h + 20);

			if(type == 0)
				fill(140, 255, 120, alpha);
			else if(type == 1)
				fill(14, 255, 160, alpha);
			rect(0, -h*0.5f, w, h);
			
			fill(36, 255, 255, alpha);
			// The knob sits near the top-right corner.
			ellipse(0.4f*w, -0.4f*h, 0.2f*w, 0.2f*w);
			
			popMatrix();
			
			// if the player is over me and presses up, throw the doorOpened alert
			if(isPlayerOverMe)
			{
				if(keyDown_UP)
					sequenceController.alert("doorOpened", "" + type);
			}
		}
	}
	
	public boolean canControlPlayer()
	{
		// Player.controlMath checks this before applying any input.
		return !player.isMovementLocked;
	}

	/**
	 * super() runs first, so the body and Face are built from Buddy's default 60 by 60 size; the
	 * sizes set here only take effect through visualMath, which springs w and h toward them.
	 */
	class Beep extends Buddy
	{
		Beep()
		{
	        super();
			
	        naturalW = 54;
	        naturalH = 70;

	        // Used to build the alert name "BeepReachedPlayer".
	        myName = "Beep";
	        
	        myFill = color(36, 255, 255);
	        myStroke = color(32, 255, 220);
	        
	        // Bubble text uses the outline colour.
	        speechBubble.textColor = this.myStroke;
		}
	}

	/**
	 * Wide and short where Beep is narrow and tall; the alert name becomes "BoopReachedPlayer".
	 */
	class Boop extends Buddy
	{
		Boop()
		{
	        super();
			
	        naturalW = 70;
	        naturalH = 54;

	        myName = "Boop";
	        
	        myFill = color(54, 255, 255);
	        myStroke = color(54, 255, 220);

	        speechBubble.textColor = this.myStroke;
		}
	}

	/**
	 * A round companion whose state picks how it hops each frame; it adds its own gravity and
	 * draws a springy squash and tilt on top of the physics.
	 */
	class Buddy extends PhysicsObject
	{
		boolean isOnGround = true;
		int direction = 1;
		float angle;
		float angleVel;
		
		float wVel;
		float naturalW = 60;
		
		float hVel;
		float naturalH = 60;
		
		String myName = "Buddy";
		
		/**
		 * Largest speed in box2d units that terminalVelocity allows.
		 */
		float maxVel = 30;
		float timeUntilNextEagerHop;

		float timeUntilStopVibrating = 0;
		
		float frictionGround = 0.8f;		// sorta because this is more a brake, really.
	    
		int myFill;
		int myStroke;
		
		int STATE_IDLE = 0;
		int STATE_FOLLOWING_PLAYER = 1;
		int STATE_EXCITED = 2;

		int currentState = STATE_IDLE;

		Face face;

		SpeechBubble speechBubble;
	
		
		/**
		 * The state hop sets velocity before gravity is added and speed is clamped; setXForm then
		 * writes the current tilt angle back into the body.
		 */
		public void update()
		{
			speechBubble.update();

			if(currentState == STATE_IDLE)
				idleStateMath();
			else if(currentState == STATE_FOLLOWING_PLAYER)
				followingPlayerMath();
			else if(currentState == STATE_EXCITED)
				excitedStateMath();
			
			applyGravity();
			groundDetection();
			
			updatePos();
			terminalVelocity();
			
			visualMath();
			
	    	// now we need to update its rotation
			body.setXForm(box2d.coordPixelsToWorld(new Vec2(x / WS, y / WS)), angle);
		}
		
		public void draw()
		{
			speechBubble.draw();
			
			pushMatrix();
			translate(x, y);
			
			// While this timer is positive the drawn frame jitters by up to 20 px and 0.2 rad.
			if(timeUntilStopVibrating > 0)
			{
				offsetVibratingPosition();
				timeUntilStopVibrating -= deltaTime;
			}
			// Mirrors the drawing horizontally by the facing direction.
			scale(direction, 1);
			rotate(angle);

			drawBody();
			face.draw();
			
			popMatrix();
		}
		
		public void drawBody()
		{
			fill(myFill);
			stroke(myStroke);
			ellipse(0, 0, w, h);
		}
	
		public void offsetVibratingPosition()
		{
			translate(random(-20, 20), random(-20, 20));
			rotate(random(-0.2f, 0.2f));
		}
		public void applyGravity()
		{
			body.setLinearVelocity(new Vec2(body.getLinearVelocity().x, body.getLinearVelocity().y - GRAVITY_DEFAULT));
		}
		
		public void makeBody(Vec2 posVectorPixel, float w_)
		{
			killBody();
			
			CircleDef circle = new CircleDef();
			// PBox2D's pixel-to-world conversion is applied twice, so the radius is w_*4 divided
			// by that scale, by WS, and by the scale again.
			float radiusWorld = box2d.scalarPixelsToWorld(w_ * 4)	/ WS;
			circle.radius = box2d.scalarPixelsToWorld(radiusWorld);
			
			// Parameters that affect physics
			circle.density = 1;
			circle.friction = 2;
			circle.restitution = 0.5f;
		
			// Define the body itself
			BodyDef bd = new BodyDef();
		
			// Set its position
			bd.position.set(box2d.coordPixelsToWorld(posVectorPixel));
			// Physics never rotates the body; the visible tilt comes only from visualMath's angle.
			bd.fixedRotation = true;
			body = box2d.createBody(bd);
		
			// Attach the shape to the body
			body.createShape(circle);

		    body.setMassFromShapes();
			
			body.setLinearDamping(0);
		    
		    body.setLinearVelocity(new Vec2(0, 0));
		    body.setAngularVelocity(0);
		    body.setAngularDamping(1);
		    // Keeps the body awake so it is always simulated, even when resting.
		    body.allowSleeping(false);
		}

		public void updatePos()
		{
			// May not be totally efficient but right now I'm not
			// terribly worried about it!
			x = box2d.getBodyPixelCoord(body).x * WS;
			y = box2d.getBodyPixelCoord(body).y * WS;
		}
	    // Clamp the speed to maxVel while keeping the direction of travel
	    public void terminalVelocity()
	    {
	    	// Example: velocity (30, 40) has speed 50, above 30, so it becomes (18, 24) in the
	    	// same direction.
	    	float velSqrd = body.getLinearVelocity().x*body.getLinearVelocity().x + body.getLinearVelocity().y*body.getLinearVelocity().y;
	    	if(sqrt(velSqrd) > maxVel)
	    	{
	    		// calculate the direction you're facing: atan2
	    		float dir = atan2(body.getLinearVelocity().y, body.getLinearVelocity().x);
	    		// remove velocity, but keep the dir
	    		body.setLinearVelocity(new Vec2(cos(dir)*maxVel, sin(dir)*maxVel));
	    	}
	    }
		public void groundDetection()
		{
			isOnGround = false;
			// Any contact with a "boundary" body counts as ground, including the side walls.
			for(ContactEdge edge = body.getContactList(); edge != null; edge = edge.next)
			{
				if(edge.other.getUserData() == "boundary")
				{
					isOnGround = true;
				}
			}
		}
		public void visualMath()
		{
			// simple tilt calculation
			angle += angleVel;
			angleVel += (0 - angle) / 7.0f;
			
	    	if(isOnGround)
	    		angleVel *= 0.9f;
	    	else
	    		angleVel *= 0.9f;
			
			// Squash and stretch springs toward the natural size, e.g. h squashed from 60 to 42
			// gets hVel += 18/8 = 2.25, then multiplied by 0.8 to 1.8.
			w += wVel;
			h += hVel;
			wVel += (naturalW - w) / 7.0f;
			hVel += (naturalH - h) / 8.0f;
			wVel *= 0.8f;
			hVel *= 0.8f;
		}
		
		
		public void idleStateMath()
		{
			timeUntilNextEagerHop -= deltaTime;
			// Every 1 to 5 seconds, when grounded, a small upward hop; positive y is up in box2d.
			if(timeUntilNextEagerHop <= 0 && isOnGround)
			{
				body.setLinearVelocity(new Vec2(random(-0.5f, 0.5f), random(4, 6)));
				timeUntilNextEagerHop = random(1, 5);
			}
		}
		

		public void excitedStateMath()
		{
			timeUntilNextEagerHop -= deltaTime;
			if(timeUntilNextEagerHop <= 0 && isOnGround)
			{
				body.setLinearVelocity(new Vec2(random(-1, 1), random(7, 8)));
				angle = random(-1, 1);
				// The 0.1 s wait means excited companions hop again almost as soon as they land.
				timeUntilNextEagerHop = 0.1f;
			}
		}
		
		public void followingPlayerMath()
		{
			// hop toward the player
			if(isOnGround)
			{
				// Each landing launches a hop of 2 to 4 units toward the player; sign returns 0
				// when exactly aligned, giving a straight-up hop. The squash and width kick make
				// the take-off visible.
				body.setLinearVelocity(new Vec2(random(2, 4) * sign(player.x - x), random(4, 10)));
				angleVel = random(-0.3f, 0.3f);
				
				h *= 0.7f;
				wVel = 4;
			}
			
			// if we're close enough, fire callback
			if(abs(x - player.x) < 0.5f*player.w && abs(y - player.y) < player.h)
			{
				onReachedPlayer();
			}
		}
		
		public void speak(String str)
		{
			// The bubble appears 50 px to the right and 100 px plus the companion's height above
			// it.
			float newX = x + 50;
			
			float newY = y - 100 - h;
			speechBubble.appear(newX, newY, str);
		}
	
		public void onReachedPlayer()
		{
			sequenceController.alert(myName + "ReachedPlayer");
		}
		
		public void setState(int newState)
		{
			currentState = newState;
		}

		public void addVelocity(float x_, float y_)
		{
			body.setLinearVelocity(new Vec2(body.getLinearVelocity().x + x_, body.getLinearVelocity().y + y_));
		}
		
		/**
		 * Draws eyes, pupils and mouth on the body, with timers for blinking and surprise.
		 */
		class Face
		{
			// the amount we want to scale the entire thing
			float faceScale;
			

			float pupilsX = 0;
			float pupilsY = 0;
			float pupilScale = 1;
			
			float eyePosX = 9;
			float eyePosY = -8;
			
			private PImage eyeImg;
			private PImage mouthImg;
			private float imageScale = 0.2f;

			private float timeUntilOpenEyes = 0;
			private float mouthScale = 0.3f;
			
			private float timeUntilBlink = 0;
			private float timeUntilNotSurprised = 0;
			
			private PImage eyeHappy_img;
			private PImage eyeShut_img;
			private PImage eyeWideOpen_img;
			private PImage mouthSurprised_img;
			private PImage mouthHappy_img;
			
			Face()
			{
				// The natural sizes are still the defaults here, so every companion gets (60 + 60)
				// / 90, about 1.33.
				faceScale = (naturalW + naturalH) / 90f;
				
				// every face uses the beep images
				eyeHappy_img = beepEyeHappy_img;
				eyeShut_img = beepEyeShut_img;
				eyeWideOpen_img = beepEyeWideOpen_img;
				mouthHappy_img = beepMouthHappy_img;
				mouthSurprised_img = beepMouthSurprised_img;
			}
			
			public void draw()
			{
				// When the blink timer runs out, blink() shuts the eyes for 0.1 s and schedules
				// the next blink.
				timeUntilBlink -= deltaTime;
				if(timeUntilBlink <= 0)
				{
					blink();
				}

				if(timeUntilOpenEyes > 0)
				{
					timeUntilOpenEyes -= deltaTime;
					eyeImg = eyeShut_img;

					if(direction != 0)
						mouthImg = mouthSurprised_img;
					else
						mouthImg = mouthHappy_img;
				}
				else if(timeUntilNotSurprised > 0)
				{
					eyeImg = eyeHappy_img;
					mouthImg = mouthSurprised_img;
				}
				else
				{
					eyeImg = eyeHappy_img;
					mouthImg = mouthHappy_img;
				}


				// When the surprise ends, a blink follows, which also restores the pupil scale
				// that becomeSurprised shrank.
				if(timeUntilNotSurprised > 0)
				{
					timeUntilNotSurprised -= deltaTime;
					if(timeUntilNotSurprised <= 0)
					{
						timeUntilNotSurprised = -1;
						
						//just end it witht a blink, who cares
						blink();
					}
				}

				pushMatrix();
				// The face stretches with the body's squash, e.g. w at 0.8 of naturalW narrows it
				// to 0.8 of faceScale.
				scale((w / naturalW) * faceScale, (h / naturalH) * faceScale);

				// LEFT EYE - but can be right
				pushMatrix();
				translate(-eyePosX, eyePosY);
				rotate(0.16f);
				image(eyeImg, -eyeImg.width / 2 *imageScale, -eyeImg.height / 2 *imageScale, eyeImg.width*imageScale, eyeImg.height*imageScale);
				if(timeUntilNotSurprised > 0)
					scale(-1, 1);
				popMatrix();
				
				// RIGHT EYE - but can be left
				pushMatrix();
				translate(eyePosX, eyePosY);
				rotate(-0.16f);
				image(eyeImg, -eyeImg.width / 2 *imageScale, -eyeImg.height / 2 *imageScale, eyeImg.width*imageScale, eyeImg.height*imageScale);
				if(timeUntilNotSurprised > 0)
					scale(-1, 1);
				popMatrix();
				// Pupils are drawn only while the eyes are open, offset by the random gaze times 8
				// px across and 6 px down.
				if(timeUntilOpenEyes <= 0)
				{
					// pupils
					drawPupil(-eyePosX + pupilsX*8, eyePosY + pupilsY*6);
					drawPupil(eyePosX + pupilsX*8, eyePosY + pupilsY*6);
				}
					
				
				pushMatrix();
				translate(4, 8);
				rotate(-0.11f);
				image(mouthImg, -mouthImg.width / 2 * mouthScale, -mouthImg.height / 2 * mouthScale, mouthImg.width*mouthScale, mouthImg.height*mouthScale);
				popMatrix();
				popMatrix();
				
			}
			
			public void drawPupil(float x_, float y_)
			{
				noStroke();
				fill(32);
				ellipse(x_, y_, 10*pupilScale, 10*pupilScale);
				fill(250);
				ellipse(x_ + 1.2f, y_ - 2.6f, 2, 2);
			}
			public void blink()
			{
				// A 20% chance of blinking again in 0.1 s gives occasional double blinks;
				// otherwise the next blink comes in 2 to 4 seconds.
				timeUntilBlink = (random(1) < 0.2f) ? 0.1f : random(2, 4);
				timeUntilOpenEyes = 0.1f;
				pupilsX = random(-0.7f, 0.7f);
				pupilsY = random(-0.6f, 0.3f);
				pupilScale = 1;
			}
			
			public void becomeSurprised()
			{
				// Lasts one second, with the pupils centred, low and smaller.
				timeUntilNotSurprised = 1;
				
				pupilsX = 0;
				pupilsY = 0.4f;
				pupilScale = 0.7f;
			}
		}
		
		
		/**
		 * Sizes are set before Face, which reads them, and the speech bubble before subclasses set
		 * its colour; the body starts at the origin until the scene calls goTo.
		 */
		Buddy()
		{
			y = 0;
			x = 0;
			w = naturalW;
			h = naturalH;

			hVel = 0;
			wVel = 0;
			angle = 0;
			angleVel = 0;

			face = new Face();
			speechBubble = new SpeechBubble(this);

			makeBody(new Vec2(this.x, this.y), w);
		}
	}
	
	/**
	 * Adds a box2d body to a Sprite, with helpers to build a box body, free it, and move it.
	 */
	class PhysicsObject extends Sprite
	{
		// physics body
		Body body;

		public void makeBodyRect(Vec2 posVectorPixel, float w_, float h_)
		{
			// Define a rectangle shape within this body.
			PolygonDef pfd = new PolygonDef();

			// Half sizes, scaled the same way as positions.
			pfd.setAsBox(
					box2d.scalarPixelsToWorld(w_/2.0f) / WS,
					box2d.scalarPixelsToWorld(h_/2.0f) / WS
			);

			pfd.density = 1.0f;
			pfd.friction = 0.0f;
			pfd.restitution = 0.0f;

			pfd.filter.categoryBits = 2;
			pfd.filter.maskBits = 2;	// hmm i got an error when CategoryBits was set without setting maskBits

			// Define body.
			BodyDef bd = new BodyDef();
			// userData is the object itself, not "boundary", so standing on the player never
			// counts as ground.
			bd.userData = this;
			bd.position.set(box2d.coordPixelsToWorld(posVectorPixel));
			body = box2d.createBody(bd);
			body.createShape(pfd);
			
			
			body.setMassFromShapes();
            	  
			body.setLinearDamping(0);
			    
			body.setLinearVelocity(new Vec2(0, 0));
			body.setAngularVelocity(0);
			body.allowSleeping(false);
		}
		
		/**
		 * Removes the physics body from box2d so that it can be garbage collected.
		 */
		public void killBody()
		{
			// Any exception from destroyBody is caught and only printed.
			try
			{
				if(body != null)
					box2d.destroyBody(body);
			}
			catch(Exception e)
			{
				println("Unable to destroy a body. =P");
			}
		}
		
		public void goTo(float x_, float y_)
		{
			x = x_;
			y = y_;
			// Moves the body to match, keeping the sprite's current angle.
			body.setXForm(box2d.coordPixelsToWorld(new Vec2(x / WS, y / WS)), angle);
		}
	}
	
	/**
	 * Made of a solid box body plus a thin sensor body ("feet") under it; the feet are moved under
	 * the box every frame and their contacts decide whether the player is grounded.
	 */
	class Player extends PhysicsObject
	{
		Body bodyIAmOn;	// this body could be a mover, so keep track
		
		boolean isOnGround;
		boolean isMovementLocked;
		int direction;
		float angle;
		
		float naturalW;
		float naturalH;
		
		float frictionGround;				// sorta because this is more a brake, really.
		float movementSpeedGround;			// if the player is walking
		
		
		Body feet;
		
		float waddleOscillation;
		float waddleScale;

		float gravity;
	
		float friction;

		SpeechBubble speechBubble;
		
	
		Player()
		{
			isOnGround = true;
			// Starts locked so scripted dialogue plays before the player can walk.
			isMovementLocked = true;
			direction = 1;

			frictionGround = 0.8f;			// sorta because this is more a brake, really.
			movementSpeedGround = 1.0f;		// if the player is walking

			naturalW = 80;
			naturalH = 120;
			
			waddleOscillation = 0;
			waddleScale = 0;

			gravity = GRAVITY_DEFAULT;
	
			friction = 0.8f;



			x = 0;
			y = 0;
			w = naturalW;
			h = naturalH;

			speechBubble = new SpeechBubble(this);
			speechBubble.textColor = color(128, 255, 80);
			makeBodyRect(new Vec2(this.x / WS, this.y / WS), this.w, this.h);
			makeFeet(x, y, w, h);
		}
		

		/**
		 * getBodyInfo runs first so later steps use this frame's position; the ground test uses
		 * the feet contacts from the last physics step.
		 */
		public void update()
		{
			getBodyInfo();
			applyGravity();
			
			groundDetection();
			groundFriction();
			
			controlMath();
			visualMath();
			
			speechBubble.update();
		}

		public void draw()
		{
			speechBubble.draw();
			
			pushMatrix();
			translate(x, y);
			
			rotate(sin(waddleOscillation) * waddleScale);
			scale(direction, 1);

				drawBody();
			
			popMatrix();
		}
		
		public void drawBody()
		{
			image(playerBody_img, -w*0.5f, -h*0.5f, w, h);
		}

		public void getBodyInfo()
		{
			setPos();
			// Tilt is clamped to ±0.1 rad and zeroed in the air, then written back, so the player
			// can only teeter.
			angle = body.getAngle();
			
	    	// this makes the player teeter
	    	if(angle < -0.1f)
	    		angle = -0.1f;
	    	if(angle > 0.1f)
	    		angle = 0.1f;
	    	if(!isOnGround)
	    		angle = 0;
			
	    	// now we need to update its rotation
			body.setXForm(box2d.coordPixelsToWorld(new Vec2(x / WS, y / WS)), angle);
			// The feet sit at the body's bottom edge; multiplying the angle by 0 keeps them level.
			feet.setXForm(box2d.coordPixelsToWorld(new Vec2(x / WS, (y + h*0.5f) / WS)), angle * 0);
		}
	
		public void setPos()
		{
			// May not be totally efficient but right now I'm not
			// terribly worried about it!
			Vec2 pos = box2d.getBodyPixelCoord(body);
		    x = pos.x * WS;
		    y = pos.y * WS;
		}
	

		public void applyGravity()
		{
			body.setLinearVelocity(new Vec2(body.getLinearVelocity().x, body.getLinearVelocity().y - gravity));
		}
		
		public void groundDetection()
		{
			isOnGround = false;
			bodyIAmOn = null;
			// The feet are a sensor, so they report touching ground without pushing against it.
			for(ContactEdge edge = feet.getContactList(); edge != null; edge = edge.next)
			{
				if(edge.other.getUserData() == "boundary")
				{
					isOnGround = true;
					bodyIAmOn = edge.other;
				}
			}
		}
		
		public void groundFriction()
		{
			// With a key held, friction then input gives v' = 0.8v + 1, so walking speed settles
			// near 5 units, ignoring contact forces.
			if(isOnGround)
	    		body.setLinearVelocity(new Vec2(body.getLinearVelocity().x * friction, body.getLinearVelocity().y));
		}
		
		public void makeFeet(float x_, float y_, float w_, float h_)
		{
			// a sensor box at the bottom of the player, used for ground detection
			PolygonDef pfd = new PolygonDef();

			// The sensor is 10 px narrower than the player and 10 px tall, scaled like the body.
			pfd.setAsBox(
					box2d.scalarPixelsToWorld((w_ - 10)/2.0f) / WS,
					box2d.scalarPixelsToWorld(5) / WS
			);
			
			// Parameters that affect physics
			pfd.density = 1.0f;
			pfd.friction = 0.0f;
			pfd.restitution = 0.0f;
			// A sensor registers contacts without any collision response.
			pfd.isSensor = true;

			pfd.filter.categoryBits = 2;
			pfd.filter.maskBits = 2;	// hmm i got an error when CategoryBits was set without setting maskBits

			// Define body.
			BodyDef bd = new BodyDef();
			bd.position.set(box2d.coordPixelsToWorld(new Vec2(x_, y_ + h_*0.5f)));
			
			feet = box2d.createBody(bd);
			feet.createShape(pfd);
			
			
			feet.setMassFromShapes();
			    
			feet.setLinearDamping(0);
			feet.setLinearVelocity(new Vec2(0, 0));
			feet.setAngularVelocity(0);
			
			feet.allowSleeping(false);
		}
		
		public void controlMath()
		{
			if(!canControlPlayer())
				return;

			float localSpeed = 0;
			// In the air localSpeed is 0, so the keys only turn the player around.
			if(isOnGround)
				localSpeed = movementSpeedGround;
			
				if(keyDown_LEFT)
				{
					body.setLinearVelocity(new Vec2(body.getLinearVelocity().x - localSpeed, body.getLinearVelocity().y));
					direction = -1;
				}
				if(keyDown_RIGHT)
				{
					body.setLinearVelocity(new Vec2(body.getLinearVelocity().x + localSpeed, body.getLinearVelocity().y));
					direction = 1;
				}
		}
		
		public void visualMath()
		{
			// The waddle phase advances with sideways speed and its amplitude grows with it, e.g.
			// speed 5 gives ±0.2 rad.
			waddleOscillation += body.getLinearVelocity().x * 0.16f;
			waddleScale = abs(body.getLinearVelocity().x) * 0.04f;
		}

		public void speak(String str)
		{
			float newX = x + 50;
			
			float newY = y - 100 - h;
			speechBubble.appear(newX, newY, str);
		}

		
		@Override
		public void killBody()
		{
			// Frees the feet as well and nulls them, so a second call skips them.
			super.killBody();

			if(feet != null)
			{
				box2d.destroyBody(feet);
				feet = null;
			}
		}
	}
	
	/**
	 * Eases position and zoom toward targets each frame, then sets Processing's 3D camera, with
	 * zoom as the eye distance.
	 */
	class Camera
	{
		float x, y;
		Sprite targetSprite;
		float zoom;
		float zoomTarget;
		float zNeutral;
		int framesLeftToCameraShake = -1;

		Camera()
		{
			reset();
		}
		
		public void draw()
		{
			// Closes 1/32 of the gap per frame, e.g. 0.5 toward 0.75 moves about 0.0078 first.
			if(zoom != zoomTarget)
				zoom += (zoomTarget - zoom) / 32;				// iterate towards target
			
			// move to player
			if(targetSprite != null)
			{
				x += (targetSprite.x - x) / 32;
				// Aims one sprite height above the target so the character sits below the centre.
				y += (targetSprite.y - targetSprite.h - y) / 32;
			}
			else
			{
				// go to center of the screen
				x += (width*0.5f - x) / 32;
				y += (height*0.5f - y) / 32;
			}
			
			float camShake = 0;
			// Post-decrement: shake(10) gives 10 frames with offsets up to ±18, shrinking to 0;
			// the starting -1 means no shake.
			if(framesLeftToCameraShake-- > 0)
				camShake = random(-framesLeftToCameraShake, framesLeftToCameraShake)*2;
			
			// The eye sits at zNeutral*zoom looking straight down the z axis, so zoom 0.5 halves
			// the distance and shows half the width.
			camera(
				x, y + camShake, zNeutral*zoom,
				x, y + camShake, 0,
				0, 1, 0
			);
		}
		
		public void drawDefault()
		{
			camera(
				width/2, height/2, zNeutral,
				width/2, height/2, 0,
				0, 1, 0
			);
		}
		
		public void shake(int frames)
		{
			framesLeftToCameraShake = frames;
		}
		
		public void goToTarget()
		{
			x = targetSprite.x;
			y = targetSprite.y - targetSprite.h;
		}
		
		public void onReachedZoomTarget()
		{
			zoom = zoomTarget;
		}
		
		public void reset()
		{
			x = width / 2;
			y = height / 2;
			// Distance at which a 60° field of view shows exactly height pixels: 384 / tan(30°) ≈
			// 665 for a 768 px height.
			zNeutral = (height / 2.0f) / tan(PI*30.0f / 180.0f);
			
			zoomTarget = 1;
			zoom = zoomTarget;
		}
	}

	/**
	 * Draws the scene backdrop in one of three styles, chosen by type, tied to the camera with
	 * tiled overlays and drifting translucent rectangles.
	 */
	class BackGround
	{
		float Hue;
		float Saturation;
		float Brightness;
		
		Rectangle[] rectangle;
		float diagonalLineParallax = 1;
		float marbleParallax = 1.3f;
		int type;
		
		float dLTWidth;
		float dLTHeight;

		/**
		 * The rectangles wrap within rectBounds below the view and fade over the last
		 * rectFadeDistance of it; each lives rectangleLifespan frames.
		 */
		float rectBounds = 600;
		float rectFadeDistance = 300;
		int rectangleLifespan = 600;
		
		BackGround(int type_)
		{
			Hue = 132;
			Saturation = 100;
			Brightness = 255;
			
			type = type_;
			reset();
		}
		
		public void draw()
		{
			background(Hue, Saturation, Brightness);
			
			// DIAGONAL LINES AND BLURRED RECTANGLES
			if(type == 0 || type == 1)
			{
				// cool gradient lines
				pushMatrix();
				// Moves to the view's top-left at zoom 1 so the gradients follow the camera.
				translate(camera.x - width*0.5f, camera.y - height*0.5f);
				
				
				tint(255, Brightness);
				image(gradient_img, 0, 300, width, 500);
				noTint();

				// Rotated by PI, an image drawn at (-width, -height) lands on the same screen area
				// upside down.
				rotate(PI);
				tint(Hue + 8, Saturation*2, Brightness*0.7f, 255);
				image(gradient_img, -width, -height, width, height);
				noTint();
				rotate(-PI);
					
				popMatrix();
				
				for(int i = 0; i < rectangle.length; i++)
				{
					rectangle[i].draw();
				}
				
				
				if(type == 0)
				{
					pushMatrix();
					// Snaps the 2 by 2 tiles to a grid that follows the camera. Example: camera.x
					// 1300, width 1024: 1300 % 1024 = 276, the origin is 1024 and the tiles span
					// 1024 to 3072, covering the view from 788. Java's % keeps the sign, so
					// negative positions shift back one tile.
					translate(camera.x - camera.x / diagonalLineParallax % width, camera.y - camera.y / diagonalLineParallax % height);
					if(camera.x < 0)
						translate(-width, 0);
					if(camera.y < 0)
						translate(0, -height);
					
					// more traditional diagonal lines
					tint(255, 32);
					image(diagonalLines_img, 0, 0, width, height);
					image(diagonalLines_img, width, 0, width, height);
					image(diagonalLines_img, 0, height, width, height);
					image(diagonalLines_img, width, height, width, height);
				}
				else if(type == 1)
				{
					pushMatrix();
					translate(camera.x - camera.x / diagonalLineParallax % dLTWidth, camera.y - camera.y / diagonalLineParallax % dLTHeight);
					if(camera.x < 0)
						translate(-dLTWidth, 0);
					if(camera.y < 0)
						translate(0, -dLTHeight);

					tint(255, 24);
					image(diagonalLinesThick_img, 0, 0, dLTWidth, dLTHeight);
					image(diagonalLinesThick_img, dLTWidth, 0, dLTWidth, dLTHeight);
					image(diagonalLinesThick_img, 0, dLTHeight, dLTWidth, dLTHeight);
					image(diagonalLinesThick_img, dLTWidth, dLTHeight, dLTWidth, dLTHeight);
				}
				
				// Shared end for both tile branches, each of which opened its own pushMatrix.
				noTint();
				popMatrix();				
			}

			//GRADIENT MESH
			else if(type == 2)
			{
				tint(0, 100);
				image(gradient_img, camera.x, camera.y, width, height);
				noTint();

				pushMatrix();
				translate(camera.x - camera.x / marbleParallax % width, camera.y - camera.y / marbleParallax % height);
				if(camera.x < 0)
					translate(-width, 0);
				if(camera.y < 0)
					translate(0, -height);
				
				tint(0, 80);
				image(marble_img, 0, 0, width, height);
				image(marble_img, width, 0, width, height);
				image(marble_img, 0, height, width, height);
				image(marble_img, width, height, width, height);
				
				noTint();
				popMatrix();
				
			}
			
		}
		
		public void reset()
		{
			rectangle = new Rectangle[20];
			for(int i = 0; i < rectangle.length; i++)
			{
				rectangle[i] = new Rectangle(this, i);
				// Starts each rectangle at a random point of its 600-frame life so they don't all
				// fade in together; this replaces the delay Rectangle.reset set.
				rectangle[i].framesAlive = parseInt(rectangleLifespan * (random(1)));
			}
			
			dLTWidth = diagonalLinesThick_img.width;
			dLTHeight = diagonalLinesThick_img.height;

			// The thick-line tiles end up screen-sized.
			dLTWidth = width;
			dLTHeight = height;
		}
		
		/**
		 * A drifting, fading blurred rectangle that wraps around the view and restarts with new
		 * random values at the end of its life.
		 */
		class Rectangle
		{
			float x, y;
			float xVel, yVel;
			float Width;
			float WidthVel;
			float Height;
			float HeightVel;
			
			float Hue;
			float Saturation;
			float Brightness;
			float BrightnessVel;
			
			BackGround myBackground;
			int id;	// used for z axis
			
			float parallax;
			float transparency;
			
			int framesAlive;
			
			Rectangle(BackGround myBackground_, int id_)
			{
				myBackground = myBackground_;
				id = id_;
				reset(); 
			}
			
			public void draw()
			{
				// A negative framesAlive is a start delay that counts up to 0 before the rectangle
				// moves or shows.
				if(framesAlive < 0)
					framesAlive++;
				else
				{
				    x += xVel;
					Brightness += BrightnessVel;
				    Saturation -= BrightnessVel/2;

					// Past the lifespan it restarts with a new size and position and a delay of up
					// to 9 frames.
					if(framesAlive > rectangleLifespan)
					{
						reset();
						return;
					}
					else
					{
				         
				        Width += WidthVel;
				        Height += HeightVel;
				        
				        
				        // Fully off one side of the view, it jumps across by a screen width plus
				        // its own width.
				        if(x + Width/2 < (camera.x) - width*0.5f)
				        {	
				        	x += width + Width;
				        }
				        else if(x - Width/2 > (camera.x) + width*0.5f)
				        {
				        	x -= width + Width;
				        }
				        
				        if(y + Height/2 < (camera.y) - height*0.5f)
				        {
				        	y += rectBounds + Height;
				        }
				        else if(y - Height/2 > (camera.y) + rectBounds + height*0.5f)
				        {
				        	y -= rectBounds + Height;
				        }
	    
				        
				        
				        // Fades in and out over its life: 128*sin(π*t/600) is 0 at birth, 128 at
				        // 300 frames and 0 at 600. Rectangles more than 300 below the camera
				        // centre also fade by (600 - d) / 300, e.g. half at d = 450.
				        transparency = 128*sin(parseFloat(framesAlive) / parseFloat(rectangleLifespan) * PI);
				        if(y - camera.y > rectBounds - rectFadeDistance)
				        	transparency *= (rectFadeDistance + (rectBounds - ((y - camera.y) + rectFadeDistance))) / rectFadeDistance;

				        fill(Hue, Saturation, Brightness, transparency);
				        
				        noStroke();
				        
				        tint(Hue, Saturation, Brightness, transparency);
				        image(blurredRectangle_img, x - Width/2, y - Height/2, Width, Height);
				        noTint();

				        fill(0, 200);
				        textAlign(CENTER, CENTER);
				        textSize(32);
					}
			        framesAlive++;
				}
			}
			
			public void reset()
			{
				Width = random(140, 180);
				Height = random(100, 120);	
			
				float depth = 0.7f;

				// id 0 gives -0.2 and id 19 gives 0.465; size is then multiplied by 1.5 -
				// parallax, from 1.7 down to about 1.04.
				parallax = parseFloat(id) / parseFloat(rectangle.length) * depth - 0.2f;	// -0.2, 0.5
				
				// use parallax to scale the rectangle size
				Width *= (1.5f - parallax);
				Height *= (1.5f - parallax);
				WidthVel = random(-0.1f, 0.2f);
				HeightVel = random(-0.1f, 0.2f);
				
				// Spawns around the current view.
				x = camera.x + random(-Width, width);
				y = camera.y + random(-Height, height);

				xVel = random(-1, 1) * 0.2f;
				yVel = 0;

				transparency = 255;

				Hue = myBackground.Hue + random(0, 8);

				// One random rnd sets both saturation and end brightness. Brightness starts offset
				// by BrightnessVel times the lifespan so that its per-frame drift ends at the
				// background brightness plus rnd, e.g. 0.05 per frame starts 30 below.
				float rnd = random(-80, 20);
				Saturation = myBackground.Saturation - rnd*4;
				BrightnessVel = random(-40, 40) / rectangleLifespan;
				Brightness = myBackground.Brightness + rnd - BrightnessVel*rectangleLifespan;
				

				// The cast truncates toward zero, so the delay is 0 to 9 frames.
				framesAlive = (int) (random(-10, 0));
			}
		}
	}
	
	/**
	 * Renders the quote on the screen in a nice format
	 */
	class SpeechBubble extends Sprite
	{
		/**
		 * fullString is the whole line; displayString grows one character at a time as update
		 * types it out.
		 */
		String displayString;
		String fullString;

		float myScale;
		float targetMyScale;

		float roundRectRadius = 32;

		/**
		 * One character is added per update at most, so at 40 fps the 0.02 s speechSpeed still
		 * yields no more than 40 characters a second.
		 */
		float timeUntilAddNextChar;
		int numCharsPulledFromFullString;
		
		float offsetX;
		float offsetY;
		
		Sprite spriteSpeaking;
		
		boolean isVisible;
		
		int fillColor;
		int textColor;
		float myTextSize;

		/**
		 * Only the speaker is stored here; position, size and text are all set by appear.
		 */
		SpeechBubble(Sprite spriteSpeaking_)
		{
			super();
			
			textColor = color(32);
			spriteSpeaking = spriteSpeaking_;
		}
		
		public boolean hasTextBeenRead()
		{
			// A hidden bubble counts as read, so mousePressed skips it; the isVisible test comes
			// first, so fullString, null before the first appear, is never read on a hidden
			// bubble.
			if(isVisible && numCharsPulledFromFullString < fullString.length())
				return false;
			else
				return true;
		}

		/**
		 * Run over word characters gradually
		 */
		public void update()
		{
			if(!isVisible)
				return;
			
			// smootherize our scale change
			myScale += (targetMyScale - myScale) / 4;

			if(!hasTextBeenRead())
			{
				timeUntilAddNextChar -= deltaTime;
				if(timeUntilAddNextChar <= 0)
				{
					displayString += fullString.charAt(numCharsPulledFromFullString++);
					timeUntilAddNextChar = spriteSpeaking.speechSpeed;
				}
			}

			
			// smoothly follow the speaker horizontally
			if(abs(x - spriteSpeaking.x) > 10)
				x += (spriteSpeaking.x - x) / 64;
		}
		
		public void draw()
		{
			if(!isVisible)
				return;
			
			noStroke();
			fill(fillColor);
			
			
			// draw the neck of the chatbox
			// find our final target

			float finalX = spriteSpeaking.x + spriteSpeaking.w*offsetX;
			// The neck runs from the bubble centre to a point offsetY heights from the speaker's
			// centre (0.2 of its height above); it is a rect centred at the midpoint, rotated
			// along the line and 20 px shorter than the distance.
			float finalY = spriteSpeaking.y + spriteSpeaking.h*offsetY;
			pushMatrix();
			
			// rotate the neck so that it points from the bubble to the speaker
			float strokeWidth = 10;
			translate((x + finalX)*0.5f, (y + finalY)*0.5f);
			rotate(atan2(y - finalY, x - finalX));
			// distance u make up the length of it
			float neckLength = sqrt((x - finalX)*(x - finalX) + (y - finalY)*(y - finalY));
			
			rect(0, 0, neckLength - 20, strokeWidth);
			popMatrix();
			
			
			// draw the rest of the chatbox
			pushMatrix();
			translate(x, y);
			// Scaling after the translate makes the bubble grow from its centre.
			scale(myScale);
			drawBody();
			drawText();
			
			popMatrix();
		}
		
		public void drawBody()
		{
			fill(this.fillColor, 220);
			stroke(this.fillColor, 255);
			strokeWeight(1);
			// The bubble is 10% larger than the text box, with rounded corners.
			rect(0, 0, w*1.1f, h*1.1f, roundRectRadius);
		}
		

		public void drawText()
		{
			// foreground text
			fill(this.textColor);
			textAlign(LEFT, CENTER);
			textSize(myTextSize);
    		textLeading(myTextSize*0.95f);
			text(displayString, 0, 0, w, h);
		}
		/**
		 * Each call restarts the typing from the first character and the pop-in scale from 0.
		 */
		public void appear(float x_, float y_, String str)
		{
			isVisible = true;

			x = x_;
			y = y_;
			w = 300;
			h = 140;
			offsetX = 0;
			offsetY = -0.2f;
			
			fullString = str;
    		displayString = "";
    		myTextSize = 28;
			fillColor = color(255);
			
    		// get ready to render it into view
			myScale = 0;
			targetMyScale = 1;
			
			timeUntilAddNextChar = 0;
			numCharsPulledFromFullString = 0;
		}
		public void disappear()
		{
			isVisible = false;
		}

		/**
		 * Shows the whole line at once and marks every character as typed, so hasTextBeenRead
		 * becomes true.
		 */
		public void fastForwardText()
		{
			if(!isVisible)
				return;
			
			displayString = fullString;
			numCharsPulledFromFullString = fullString.length();
		}
	}
	
	/**
	 * A base class for drawing objects onto the screen.
	 */
	class Sprite
	{
		/**
		 * x and y are centres in sketch pixels; the camera, speech bubbles and doors read them off
		 * whichever sprite they track.
		 */
		float x;
		float y;

		float w;
		float h;
		
		float angle;

		/**
		 * Seconds between typed characters in this sprite's speech bubble.
		 */
		float speechSpeed = 0.02f;
		
		Sprite()
		{
			
		}
	}
	
	
	/**
	 * Returns -1, 0 or 1; 0 for exactly zero.
	 */
	public int sign(float n)
	{
		if(n < 0)
			return -1;
		else if(n > 0)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Passes the sketch class name to PApplet.main, with any command-line arguments appended.
	 */
	static public void main(String args[])
	{
		String[] appletArgs = new String[] { "WNC1_3_3_2" };
		if(args != null)
			PApplet.main(concat(appletArgs, args));
		else
			PApplet.main(appletArgs);
	}
}
