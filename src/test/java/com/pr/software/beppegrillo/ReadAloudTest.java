/*
 * Exercises ReadPostService, which reads a post's title and body aloud through TextToSpeech, using
 * Robolectric's shadow engine. speakPost and cancel only queue a service intent on the
 * application, so deliverStartedService must follow each of them to hand that intent to one
 * ServiceController kept for the whole test. engineReady then fires the engine's init listener by
 * hand. The tests check what was spoken, the ongoing notification with id 1 and the current post
 * id. They also cover requests made before the engine is ready, repeated requests, cancels and a
 * missing engine.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.pr.software.beppegrillo.fragments.PostFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 7: the service reads a post aloud with an ongoing notification until it is stopped. */
public class ReadAloudTest extends AppTestBase {

	/**
	 * Context for the service's static helpers; the first test replaces it with the pager
	 * activity.
	 */
	private Activity mActivity;
	/**
	 * Created on the first delivered intent and then reused, so later intents reach the same
	 * service instance and its engine.
	 */
	private ServiceController<ReadPostService> mService;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Hands the service the next intent sent to it (images start a service of their own too). */
	private void deliverStartedService() {
		// Skips queued intents meant for other services; at least one intent for ReadPostService
		// must be queued, as the loop reads the component of each intent it takes.
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!ReadPostService.class.getName().equals(intent.getComponent().getClassName()));
		if (mService == null) {
			mService = Robolectric.buildService(ReadPostService.class, intent).create();
		}
		// Each intent is delivered with flags 0 and start id 1.
		mService.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * Builds a request, sends it the way the app does, then delivers it to the service.
	 */
	private void speak(long id, String title, String content) {
		ReadPostService.ReadPostRequest request = new ReadPostService.ReadPostRequest();
		request.mPostId = id;
		request.mTitle = title;
		request.mContent = content;
		ReadPostService.speakPost(mActivity, request);
		deliverStartedService();
	}

	private void cancel() {
		ReadPostService.cancel(mActivity);
		deliverStartedService();
	}

	/**
	 * The shadow of the last TextToSpeech created, which in these tests is the service's engine.
	 */
	private static ShadowTextToSpeech engine() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/**
	 * Calls the engine's init listener with the given status, standing in for the real engine's
	 * callback once it is bound.
	 */
	private static void engineReady(int status) {
		engine().getOnInitListener().onInit(status);
	}

	@Test
	public void listenSpeaksTheOpenPostAndStopEndsIt() throws Exception {
		startMainWithPosts();
		PostsPagerActivity pager = openPost(BeppeDefs.TPostsType.EpostTypeAll, 1, "Il video dell'assemblea".hashCode());
		// The pager becomes the context for the service helpers.
		mActivity = pager;
		final PostFragment page = (PostFragment) pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		idleUntil("the post", () -> page.getView() != null && page.getView().findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		View listen = page.getView().findViewById(R.id.listen);
		View stop = page.getView().findViewById(R.id.listenStop);

		listen.performClick();
		// Listen hides itself and shows Stop at once, before the service has run.
		assertEquals(View.GONE, listen.getVisibility());
		assertEquals(View.VISIBLE, stop.getVisibility());
		deliverStartedService();
		engineReady(TextToSpeech.SUCCESS);
		// A short post gives three utterances: a fixed "Titolo" line, the title, then the body.
		assertEquals(Arrays.asList("Titolo", "Il video dell'assemblea", "Guarda il video integrale dell'assemblea di ieri."), engine().getSpokenTextList());
		Notification n = shadowOf(notificationManager()).getNotification(1);
		assertEquals("Stai ascoltando Il video dell'assemblea", n.tickerText.toString());
		assertEquals("Premi qui per fermare la riproduzione", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// a tap on it sends the service the same cancel as Stop
		assertTrue(shadowOf(n.contentIntent).isServiceIntent());
		assertEquals(ReadPostService.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("ACTION_CANCEL", shadowOf(n.contentIntent).getSavedIntent().getAction());
		// After idling, Stop stays visible while reading goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, stop.getVisibility());

		stop.performClick();
		deliverStartedService();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Stop delivers the cancel: the engine is stopped, the notification removed and the two
		// buttons swap back.
		assertTrue(engine().isStopped());
		assertNull(shadowOf(notificationManager()).getNotification(1));
		assertEquals(View.VISIBLE, listen.getVisibility());
		assertEquals(View.GONE, stop.getVisibility());
	}

	@Test
	public void aLongBodyIsSpokenInPiecesUnderAThousandCharacters() {
		// A first request with an empty body gets the engine ready, so the long one is spoken at
		// once instead of waiting for init.
		speak(7, "T", "");
		engineReady(TextToSpeech.SUCCESS);
		StringBuilder body = new StringBuilder();
		// 2500 letters cycling a to z, with no spaces to split on.
		for (int i = 0; i < 2500; i++) {
			body.append((char) ('a' + i % 26));
		}
		speak(8, "Lungo", body.toString());
		List<String> spoken = engine().getSpokenTextList();
		// The body fills indexes 2 to 4, after the fixed line and the title, in pieces of 999, 999
		// and 502 characters; 999 + 999 + 502 = 2500, and joined they give the body back
		// unchanged.
		assertEquals(5, spoken.size());
		assertEquals(999, spoken.get(2).length());
		assertEquals(999, spoken.get(3).length());
		assertEquals(502, spoken.get(4).length());
		assertEquals(body.toString(), spoken.get(2) + spoken.get(3) + spoken.get(4));
	}

	@Test
	public void onlyTheNewestRequestMadeBeforeTheEngineIsReadyIsSpoken() {
		// Both requests arrive before init; only the second is spoken once the engine is ready,
		// and it becomes the current post.
		speak(1, "Primo", "uno");
		speak(2, "Secondo", "due");
		engineReady(TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList("Titolo", "Secondo", "due"), engine().getSpokenTextList());
		assertEquals(2, ReadPostService.getCurrentPostId(mActivity));
	}

	@Test
	public void askingAgainForThePostBeingReadDoesNotRestartItButOnceReadItDoes() {
		// An empty request only gets the engine ready.
		speak(0, "", "");
		engineReady(TextToSpeech.SUCCESS);
		speak(3, "Tre", "tre");
		// Repeating the post being read adds nothing, leaving three utterances; a different post
		// adds three more.
		speak(3, "Tre", "tre");
		assertEquals(3, engine().getSpokenTextList().size());
		speak(4, "Quattro", "quattro");
		assertEquals(6, engine().getSpokenTextList().size());

		// the engine has spoken all it was given
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED"));
		// Idling delivers the broadcast, which ends the reading: the notification goes and the
		// current id becomes -1, so asking for post 4 again speaks it a second time, giving nine.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(notificationManager()).getNotification(1));
		assertEquals(-1, ReadPostService.getCurrentPostId(mActivity));
		speak(4, "Quattro", "quattro");
		assertEquals(9, engine().getSpokenTextList().size());
	}

	@Test
	public void cancelDropsTheWaitingRequestAndLetsTheSamePostStartAgain() {
		speak(5, "Cinque", "cinque");
		// A cancel before init drops the waiting request, so nothing is spoken once the engine is
		// ready.
		cancel();
		engineReady(TextToSpeech.SUCCESS);
		assertTrue(engine().getSpokenTextList().isEmpty());
		assertEquals(-1, ReadPostService.getCurrentPostId(mActivity));

		// With the engine ready, post 5 speaks three lines, the cancel lets it start again, and
		// the second request adds three more for six.
		speak(5, "Cinque", "cinque");
		cancel();
		speak(5, "Cinque", "cinque");
		assertEquals(6, engine().getSpokenTextList().size());
	}

	@Test
	public void withNoEngineTheServiceAsksForOneToBeInstalled() {
		speak(6, "Sei", "sei");
		// After an ERROR init, with no activity able to handle the install action, nothing is
		// started.
		engineReady(TextToSpeech.ERROR);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Registers a handler for the install-data action, so the second failed init finds an
		// installer and starts it.
		Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "tts.installer";
		installer.activityInfo.name = "Install";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(install, installer);
		engineReady(TextToSpeech.ERROR);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
