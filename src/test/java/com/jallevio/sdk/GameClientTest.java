/*
 * Checks how the started game answers the engine's commands, and how the waiting screen handles an
 * early and a late cancel.
 */
package com.jallevio.sdk;

import org.junit.Test;

import engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameClientTest extends AppTest {
	@Test
	public void startAnswersTheEnginesCommands() {
		assertEquals("1001", SDK.Instance().pid());
		assertEquals("9001", SDK.Instance().gid());
		command(QuerySDKInfo, null);
		// QuerySDKInfo answers with GID and PID as JSON text, and LOGOUT answers with an empty
		// string.
		assertEquals("{\"GID\":\"9001\", \"PID\":\"1001\"}", Engine.last(SDK_INFO));
		command(LOGOUT, null);
		assertEquals("", Engine.last(LOGOUT_SUCCESS));
		command(LOGIN, "2");
		assertTrue(open(game, SDKActivity.LOGIN).get().getDelegate() instanceof UserDelegate);
		assertEquals(null, game.findViewById(R.id.login));
	}

	@Test
	public void waitingScreenClosesWhenTheAnswerComes() {
		// Cancelling before the waiting screen exists records the id, so the screen finishes as
		// soon as it is created.
		int early = WaitingDelegate.WaitingNetResult(game);
		WaitingDelegate.CancelNetResult(early);
		assertTrue(open(game, SDKActivity.WAITING).get().isFinishing());

		// A second id differs from the first; cancelling it after creation finishes the open
		// screen directly.
		int late = WaitingDelegate.WaitingNetResult(game);
		assertTrue(late != 0 && late != early);
		SDKActivity waiting = open(game, SDKActivity.WAITING).get();
		assertFalse(waiting.isFinishing());
		WaitingDelegate.CancelNetResult(late);
		assertTrue(waiting.isFinishing());
	}
}
