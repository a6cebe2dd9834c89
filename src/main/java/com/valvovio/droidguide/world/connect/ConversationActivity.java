/*
 * Hosts the conversation screen. onCreate sets an empty container layout and the app title.
 * onResume adds a ConversationFragment to the main panel under the tag "conversation", and skips
 * this when a fragment with that tag is already attached, so repeated resumes never stack a second
 * fragment.
 */
package com.valvovio.droidguide.world.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.valvovio.droidguide.world.R;

public class ConversationActivity extends AppCompatActivity {

  /**
   * The intent carries no extras, because the fragment fetches its conversation from
   * ConnectService itself.
   */
  public static Intent getConversationIntent(Context context) {
    return new Intent(context, ConversationActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.empty_container);
    setTitle(R.string.app_name);
  }

  @Override
  protected void onResume() {
    // A fragment is added on resume only when none is present under the same tag.
    super.onResume();
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // A fragment restored by the fragment manager after recreation is found here under its tag,
    // and it is reused.
    if (fragmentManager.findFragmentByTag("conversation") != null) {
      return;
    }
    final ConversationFragment conversationFragment = ConversationFragment.newInstance();
    final FragmentTransaction holderFragmentTransaction = fragmentManager.beginTransaction();
    holderFragmentTransaction.add(R.id.mainPanel, conversationFragment, "conversation");
    holderFragmentTransaction.commit();
  }
}
