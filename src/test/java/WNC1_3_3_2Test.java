/*
 * Drives one running Processing sketch from JUnit the way a player would, by posting mouse and key
 * events to its event queue and reading its state on the sketch's own thread. The on method puts a
 * task in the Hook's single slot and blocks on a future until the registered pre callback runs it
 * before the next frame's draw. Every other helper (waitFor, frames, click, hold, head, playTo) is
 * built on on. Tests run in method-name order against the same sketch, so each starts from the
 * state the last one left, unless it presses Enter or plays on with playTo.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Plays the real sketch in its OPENGL window as a player does: input goes through Processing's
 * event queue, a press and its release frames apart, and what the sketch holds is read on its own
 * thread between frames. One sketch serves every test; each plays on from where the last one
 * left the story, or presses Enter to start it again.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class WNC1_3_3_2Test
{
	/**
	 * Created once and started in start(); all tests share this instance and its story state.
	 */
	static WNC1_3_3_2 sketch = new WNC1_3_3_2();
	static Hook hook = new Hook();

	/** Runs one task on the sketch's thread, before a frame's draw. */
	public static class Hook
	{
		/**
		 * Both fields are volatile because the test thread writes them and the sketch thread reads
		 * them in pre.
		 */
		volatile Callable<?> task;
		volatile CompletableFuture<Object> result;

		public void pre()
		{
			// Reads the slot once so the null check and the call see the same task.
			Callable<?> t = task;
			if(t == null)
				return;
			// Clearing the slot before calling means a task runs in only one frame, since pre is
			// called every frame.
			task = null;
			try
			{
				// The value, or any Throwable including a failed assertion, goes into the future,
				// where get on the test thread rethrows a throwable wrapped in an
				// ExecutionException.
				result.complete(t.call());
			}
			catch(Throwable e)
			{
				result.completeExceptionally(e);
			}
		}
	}

	/**
	 * The cast is unchecked because the future holds Object. Synchronized because the Hook has one
	 * slot and a second caller would overwrite the first caller's task and future.
	 */
	@SuppressWarnings("unchecked")
	static synchronized <T> T on(Callable<T> task) throws Exception
	{
		// The future is set before the task, so pre never finds a task paired with the previous
		// call's future.
		hook.result = new CompletableFuture<Object>();
		hook.task = task;
		// Fails with a TimeoutException if no frame runs the task within 30 seconds.
		return (T) hook.result.get(30, TimeUnit.SECONDS);
	}

	static void waitFor(Callable<Boolean> condition, String what) throws Exception
	{
		// Each check waits for a frame, so the condition is tested at most once per frame until it
		// holds or the 120-second deadline fails the assertion.
		long end = System.currentTimeMillis() + 120_000;
		while(!on(condition))
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
	}

	static void frames(int n) throws Exception
	{
		// With frameCount at 100 and n = 2, this waits until frameCount reaches 102.
		int last = on(() -> sketch.frameCount) + n;
		waitFor(() -> sketch.frameCount >= last, n + " frames");
	}

	static void mouse(int action, int x, int y)
	{
		// Modifiers 0, left button, click count 1. postEvent queues the event so the sketch
		// handles it on its own thread.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
	}

	static void click(int x, int y) throws Exception
	{
		// The move comes first so the press lands at (x, y). The button is held two frames so a
		// draw sees it down, then two more frames let the release take effect.
		mouse(MouseEvent.MOVE, x, y);
		mouse(MouseEvent.PRESS, x, y);
		frames(2);
		mouse(MouseEvent.RELEASE, x, y);
		frames(2);
	}

	static void click() throws Exception
	{
		// The centre of the 1024 by 768 window.
		click(512, 384);
	}

	static void key(int action, char key, int keyCode)
	{
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
	}

	static void press(char key, int keyCode) throws Exception
	{
		hold(key, keyCode, 2);
	}

	static void hold(char key, int keyCode, int frameCount) throws Exception
	{
		// The key stays down for frameCount frames, then two frames pass after the release.
		key(KeyEvent.PRESS, key, keyCode);
		frames(frameCount);
		key(KeyEvent.RELEASE, key, keyCode);
		frames(2);
	}

	static void enter() throws Exception
	{
		// Enter is sent both as the newline character and as the ENTER key code.
		press('\n', PApplet.ENTER);
	}

	static WNC1_3_3_2.Event head() throws Exception
	{
		// The first event in the sequence, or null when the queue is empty, read on the sketch
		// thread.
		return on(() -> sketch.sequenceController.eventQueue.length > 0 ? sketch.sequenceController.eventQueue[0] : null);
	}

	static String headName() throws Exception
	{
		WNC1_3_3_2.Event event = head();
		return event == null ? null : event.functionName;
	}

	/** Plays the introduction on to the named event, from the start unless it still lies ahead. */
	static void playTo(String name) throws Exception
	{
		// Enter restarts the story unless the game is running the introduction and the named event
		// is still queued. The loop then answers each playerChoice alert with '1', each
		// mousePressed alert with a click, and waits five frames otherwise, until the named event
		// is at the head or 180 seconds pass.
		boolean ahead = on(() -> sketch.programState == sketch.PROGRAM_STATE_GAME
				&& sketch.currentScene instanceof WNC1_3_3_2.SceneIntroduction
				&& Arrays.stream(sketch.sequenceController.eventQueue).anyMatch(e -> e.functionName.equals(name)));
		if(!ahead)
			enter();
		long end = System.currentTimeMillis() + 180_000;
		for(WNC1_3_3_2.Event event = head(); !event.functionName.equals(name); event = head())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out playing to " + name);
			if(event.alertName.equals("playerChoice"))
				press('1', '1');
			else if(event.alertName.equals("mousePressed"))
				click();
			else
				frames(5);
		}
	}

	static String said(WNC1_3_3_2.SpeechBubble bubble)
	{
		// Null stands for a hidden bubble, so a null assertion checks that nothing is shown.
		return bubble.isVisible ? bubble.fullString : null;
	}

	@BeforeAll
	static void start() throws Exception
	{
		// Registered before the sketch starts, so on works from the first frame.
		sketch.registerMethod("pre", hook);
		PApplet.runSketch(new String[] { "WNC1_3_3_2" }, sketch);
		waitFor(() -> sketch.frameCount > 2, "the title screen");
	}

	@Test
	void j1_titleScreenLightsTheButtonUnderTheMouse() throws Exception
	{
		// The cast unboxes the result so the int overload of assertEquals is chosen.
		assertEquals(sketch.PROGRAM_STATE_TITLE_SCREEN, (int) on(() -> sketch.programState));
		assertEquals(1024, sketch.width);
		assertEquals(768, sketch.height);
		assertEquals(12, sketch.mainMenu.playButtons.length);

		// The x of every background rectangle is compared after five frames to show that they
		// move.
		float[] before = on(() -> xs(sketch.mainMenu.bg.rectangle));
		frames(5);
		assertFalse(Arrays.equals(before, on(() -> xs(sketch.mainMenu.bg.rectangle))), "the background moves");

		// the middle button of the second row, at (0.5, 0.55) of the window; its neighbour is not lit
		mouse(MouseEvent.MOVE, 512, 422);
		frames(3);
		// The hue is sampled at the same offset from the lit button's point and from its
		// neighbour's, within 2 of each expected value.
		assertEquals(120, on(() -> sketch.hue(sketch.get(512 - 80, 422 - 35))), 2);
		assertEquals(54, on(() -> sketch.hue(sketch.get(717 - 80, 422 - 35))), 2);

		// before the story there is no poll for a number key to answer
		press('1', '1');
		assertEquals(sketch.PROGRAM_STATE_TITLE_SCREEN, (int) on(() -> sketch.programState));
		assertNull(sketch.sequenceController);
	}

	static float[] xs(WNC1_3_3_2.BackGround.Rectangle[] rectangles)
	{
		float[] xs = new float[rectangles.length];
		for(int i = 0; i < xs.length; i++)
			xs[i] = rectangles[i].x;
		return xs;
	}

	@Test
	void j2_playStartsTheIntroductionAndEnterRestartsIt() throws Exception
	{
		// This click in the title screen starts the story.
		click(307, 307);

		assertTrue(on(() -> sketch.currentScene instanceof WNC1_3_3_2.SceneIntroduction));
		assertEquals("playerAnnounceSelf1", headName());
		assertEquals("mousePressed", head().alertName, "click to continue shows");
		assertTrue(sketch.music.isLooping());
		assertEquals(0.5f, sketch.camera.zoom);
		assertSame(sketch.player, sketch.camera.targetSprite);
		waitFor(() -> sketch.player.speechBubble.displayString.length() > 3, "the first line typing");
		// The typed text so far must be a prefix of the first line.
		assertTrue("Ahh, this is the life! Being the captain in an ambiguously styled environment.".startsWith(sketch.player.speechBubble.displayString));

		// The first click completes the typing line and the second moves to the next event, as j3
		// checks.
		click();
		click();
		assertEquals("playerAnnounceSelf2", headName());
		WNC1_3_3_2.Scene first = sketch.currentScene;
		// Enter builds a new scene and starts its sequence from the first event.
		enter();
		assertEquals("playerAnnounceSelf1", headName());
		assertNotSame(first, sketch.currentScene);
	}

	@Test
	void j3_clicksCompleteALineThenMoveTheStoryOn() throws Exception
	{
		enter();
		waitFor(() -> sketch.player.speechBubble.displayString.length() > 0, "the first line typing");
		click();
		// A click while a line types fills in the rest of it at once.
		assertEquals(sketch.player.speechBubble.fullString, sketch.player.speechBubble.displayString);
		assertEquals("playerAnnounceSelf1", headName());

		click();
		assertEquals("playerAnnounceSelf2", headName());
		assertEquals("Game-jam quality? Pah! 48 hours is no match for the Captain.", said(sketch.player.speechBubble));

		click();
		click();
		assertEquals("sidenote1", headName());
		assertTrue(sketch.currentScene.screenTextOverlay.startsWith("DEVELOPER'S NOTE:"));
		assertNull(said(sketch.player.speechBubble));

		click();
		assertEquals("playerAnnounceSelf3", headName());
		assertNull(sketch.currentScene.screenTextOverlay);
		assertEquals("Yep! What an incredible, finished product we have here.", said(sketch.player.speechBubble));
	}

	@Test
	void j4_buddiesHopOverTheGroundToTheCaptain() throws Exception
	{
		playTo("beepBoopGoToPlayer");
		float[] lowest = new float[2];
		// The condition runs once per frame on the sketch thread, so it records each buddy's
		// largest y. Pixel y grows downward, so that is the lowest point reached. An array is used
		// because the lambda can only capture effectively final locals.
		waitFor(() -> {
			lowest[0] = Math.max(lowest[0], sketch.beep.y);
			lowest[1] = Math.max(lowest[1], sketch.boop.y);
			return "pollBestEver".equals(sketch.sequenceController.eventQueue[0].functionName);
		}, "Beep to reach the captain");

		assertTrue(lowest[0] < sketch.groundY && lowest[1] < sketch.groundY, "the buddies stay above the ground: " + Arrays.toString(lowest));
		assertTrue(Math.abs(sketch.beep.x - sketch.player.x) < 0.5f * sketch.player.w);
		// The captain's y is his centre, so y + h/2 is where his feet are.
		assertTrue(Math.abs(sketch.player.y + sketch.player.h / 2 - sketch.groundY) < 5, "the captain stands on the ground: " + sketch.player.y);
		assertEquals("1 - Yes\n2 - Absolutely\n", sketch.poll.textString);
	}

	@Test
	void j5_pollsTakeTheKeyOfAnOption() throws Exception
	{
		playTo("pollBestEver");
		assertEquals("1 - Yes\n2 - Absolutely\n", sketch.poll.textString);
		press('2', '2');
		assertEquals("pollBestEverResponse", headName());
		assertNull(sketch.poll);
		assertEquals("You're so cool! Of COURSE it will be!!", said(sketch.beep.speechBubble));

		playTo("pollBreakFourthWall");
		assertEquals("1 - Yes\n2 - No\n", sketch.poll.textString);
		// 3 is not one of this poll's two options, yet the story still moves to the response with
		// every bubble hidden.
		press('3', '3');
		assertEquals("pollBreakFourthWallResponse", headName());
		assertNull(sketch.poll);
		assertNull(said(sketch.beep.speechBubble));
		assertNull(said(sketch.boop.speechBubble));
		assertNull(said(sketch.player.speechBubble));

		click();
		assertEquals("pollMenialChoices", headName());
		assertEquals("1 - Let's go on an adventure!\n2 - Who wants ice cream?\n3 - Video games are the new black!\n", sketch.poll.textString);
		press('3', '3');
		assertEquals("pollMenialChoicesResponse", headName());
		assertEquals("Profound!", said(sketch.beep.speechBubble));
		assertEquals("Captain, you're the real trendsetter!", said(sketch.boop.speechBubble));
		assertEquals(sketch.beep.STATE_EXCITED, sketch.beep.currentState);
		// higher than an idle hop goes
		waitFor(() -> sketch.beep.y < sketch.groundY - 70, "Beep to jump");
	}

	@Test
	void j6_theCaptainWalksBothWays() throws Exception
	{
		playTo("illTakeYouThereNow");
		assertEquals("I'll take you there now!", said(sketch.player.speechBubble));
		float x = on(() -> sketch.player.x);
		// Arrow keys are sent as CODED with the arrow's key code. Twenty frames held must move the
		// captain over 50 pixels.
		hold((char) PApplet.CODED, PApplet.RIGHT, 20);
		float right = on(() -> sketch.player.x);
		assertTrue(right > x + 50, x + " to " + right);
		assertEquals(1, sketch.player.direction);

		hold('a', 'A', 20);
		float left = on(() -> sketch.player.x);
		assertTrue(left < right - 50, right + " to " + left);
		assertEquals(-1, sketch.player.direction);
		assertTrue(Math.abs(sketch.player.y + sketch.player.h / 2 - sketch.groundY) < 5, "the captain stays on the ground: " + sketch.player.y);
		assertEquals(sketch.beep.STATE_FOLLOWING_PLAYER, sketch.boop.currentState);
	}

	@Test
	void j7_upAtADoorOpensIt() throws Exception
	{
		playTo("illTakeYouThereNow");
		// Left is held until the first door reports the captain over it, then released before W is
		// pressed.
		key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.LEFT);
		waitFor(() -> ((WNC1_3_3_2.Door) sketch.doors.get(0)).isPlayerOverMe, "the captain at the left door");
		key(KeyEvent.RELEASE, (char) PApplet.CODED, PApplet.LEFT);
		press('w', 'W');
		assertTrue(on(() -> sketch.currentScene instanceof WNC1_3_3_2.SceneTBC));
		assertEquals("TO BE CONTINUED....", sketch.currentScene.screenTextOverlay);
	}

	@Test
	void j8_escapePausesAndResumes() throws Exception
	{
		enter();
		// Key code 27 is Escape, which toggles the pause. The last check confirms that the sketch
		// has not finished.
		press((char) 27, 27);
		assertTrue(on(() -> sketch.isPaused));
		String typed = on(() -> sketch.player.speechBubble.displayString);
		frames(5);
		click();
		// While paused, a click neither completes the line nor moves the story on.
		assertEquals(typed, on(() -> sketch.player.speechBubble.displayString));
		assertEquals("playerAnnounceSelf1", headName());

		press((char) 27, 27);
		assertFalse(on(() -> sketch.isPaused));
		waitFor(() -> sketch.player.speechBubble.displayString.length() > typed.length(), "typing to go on");
		assertFalse(sketch.finished);
	}

	@Test
	void rules_clicksFastForwardBeepThenBoopThenTheCaptain() throws Exception
	{
		enter();
		// Makes Beep and Boop speak on the sketch thread, on top of the captain's first line.
		on(() -> {
			sketch.beep.speak("one two three four five six");
			sketch.boop.speak("seven eight nine ten eleven");
			return null;
		});
		// Each click completes one bubble, Beep first, then Boop, then the captain. Only the
		// fourth click advances the sequence.
		click();
		assertTrue(sketch.beep.speechBubble.hasTextBeenRead());
		assertFalse(sketch.boop.speechBubble.hasTextBeenRead());
		assertFalse(sketch.player.speechBubble.hasTextBeenRead());
		click();
		assertTrue(sketch.boop.speechBubble.hasTextBeenRead());
		assertFalse(sketch.player.speechBubble.hasTextBeenRead());
		click();
		assertTrue(sketch.player.speechBubble.hasTextBeenRead());
		assertEquals("playerAnnounceSelf1", headName());
		click();
		assertEquals("playerAnnounceSelf2", headName());
	}

	@Test
	void rules_sequenceEndsEventsOnTimerOrAlertAndHandsOnThePayload() throws Exception
	{
		enter();
		List<String> ran = new ArrayList<>();
		List<String> atStart = on(() -> {
			// Swaps in a fresh controller and a scene that only records each executed event with
			// its payload. Start runs the first event at once, so the copy made here already holds
			// "timed null".
			sketch.sequenceController = sketch.new SequenceController();
			sketch.currentScene = sketch.new Scene()
			{
				@Override
				public void executeEventByName(String functionName, String payload)
				{
					ran.add(functionName + " " + payload);
				}
			};
			sketch.sequenceController.addLinear("timed", 0.2f);
			sketch.sequenceController.addLinear("poll", "playerChoice");
			sketch.sequenceController.addLinear("answer", "mousePressed");
			sketch.sequenceController.start();
			// Copied on the sketch thread, since the scene adds to the list there.
			return new ArrayList<>(ran);
		});
		assertEquals(List.of("timed null"), atStart);
		waitFor(() -> ran.size() > 1, "the timer");
		assertEquals("poll null", ran.get(1));

		click();
		assertEquals("poll", headName(), "a click is not the alert the poll waits for");
		press('2', '2');
		// The key answering the poll is handed on to the next event as its payload, here optionB
		// for key 2.
		assertEquals(List.of("timed null", "poll null", "answer optionB"), on(() -> new ArrayList<>(ran)));
		assertEquals("answer", headName());
	}
}
