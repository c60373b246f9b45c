package com.velsavio.googleplayservices;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: hands its lifecycle and the answers of the screens it starts to
 * GooglePlayBindings.
 */
public class GooglePlayActivity extends UnityPlayerActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GooglePlayBindings.onCreate(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GooglePlayBindings.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GooglePlayBindings.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GooglePlayBindings.onActivityResult(requestCode, resultCode);
	}
}
