// Stand-in for Google Play games' achievements: the state of each (unlocked, revealed, steps) is
// kept by id while the app runs; a client that is not connected gets a failure.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each achievement's state only in this object's memory while the app runs, where Google
 * Play games keeps it on its servers for the player; a client that is not connected gets status 4
 * here.
 */
public class Achievements {
	
	public static class UpdateAchievementResult extends Result {
		private final String achievementId;
		
		UpdateAchievementResult(int statusCode, String achievementId) {
			super(statusCode);
			this.achievementId = achievementId;
		}
		
		public String getAchievementId() {
			return achievementId;
		}
	}
	
	private static class State {
		boolean unlocked;
		boolean revealed;
		int steps;
	}
	
	private final Map<String, State> states = new HashMap<>();
	
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}
	
	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
		State state = stateOf(client, id);
		if (state != null)
			state.steps += numSteps;
		return answer(state, id);
	}
	
	public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id) {
		State state = stateOf(client, id);
		if (state != null)
			state.revealed = true;
		return answer(state, id);
	}
	
	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
		State state = stateOf(client, id);
		if (state != null)
			state.steps = Math.max(state.steps, numSteps);
		return answer(state, id);
	}
	
	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		State state = stateOf(client, id);
		if (state != null)
			state.unlocked = state.revealed = true;
		return answer(state, id);
	}
	
	// null when the client is not connected
	private State stateOf(GoogleApiClient client, String id) {
		return client.isConnected() ? states.computeIfAbsent(id, key -> new State()) : null;
	}
	
	private PendingResult<UpdateAchievementResult> answer(State state, String id) {
		return new PendingResult<>(new UpdateAchievementResult(state != null ? 0 : 4, id));
	}
}
