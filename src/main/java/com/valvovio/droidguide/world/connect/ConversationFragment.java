/*
 * Displays the current ConnectService conversation in a list and lets the user post new text.
 * onCreateView wires up the list, the send button and the input field. onResume registers with the
 * event bus, reloads the conversation, refreshes the input state and asks the service to sync.
 * onPause unregisters, so bus events arrive only while the fragment is resumed. Each
 * ConversationUpdatedEvent triggers the same reload-and-refresh pair. While a send is pending, the
 * input is disabled and a progress view takes the send button's place.
 */
package com.valvovio.droidguide.world.connect;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.common.base.Strings;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;

/** Shows the actual messages and some controls passed on the update from the {@link ConnectService}. */
public class ConversationFragment extends Fragment {
  /**
   * The conversation stays null until the first reloadConversation, and updateContent treats null
   * as accepting any event.
   */
  protected MessagesAdapter adapter;
  protected Conversation    conversation;

  protected ListView        list;
  protected EditText        messageView;
  protected View            progressView;
  protected View            sendButton;
  protected UserDatabase    userDatabase;

  public static ConversationFragment newInstance() {
    return new ConversationFragment();
  }

  /**
   * Replaces the adapter content with the service's current conversation. The adapter reports the
   * change in row count: 5 rows before and 7 after gives 2, which scrolls the list to the last
   * row. Zero or less leaves the scroll position alone. The method then marks the conversation as
   * read and invalidates the options menu, skipping that step when the fragment is detached.
   */
  private void reloadConversation() {
    conversation = ConnectService.get().getConversation();
    final int addedEntries = adapter.setConversation(conversation);
    if (addedEntries > 0) {
      // Only act if new messages were added.
      list.setSelection(adapter.getCount() - 1);
    }
    ConnectService.get().updateLastReadTime();
    // Refresh the options menu.
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.supportInvalidateOptionsMenu();
    }
  }

  /**
   * Does nothing when there is no connectivity or when the text is blank after trimming, so "   "
   * is never posted. Otherwise it posts the text and calls updateUi at once, so the input disables
   * while isSending is true. The field is cleared later, in updateContent, and not here.
   */
  private void send() {
    if (!Network.checkInternetConnectivity(getActivity())) {
      return;
    }
    final String message = messageView.getText().toString();
    if (!Strings.isNullOrEmpty(Strings.nullToEmpty(message).trim())) {
      ConnectService.get().postMessage(message, conversation);
      updateUi();
    }
  }

  private void updateUi() {
    // Disable user input while a message is being sent.
    final boolean userInputEnabled = !ConnectService.get().isSending();
    messageView.setEnabled(userInputEnabled);
    // INVISIBLE keeps the layout space of the hidden view, so swapping the progress view and the
    // send button does not make the row reflow.
    progressView.setVisibility(userInputEnabled ? View.INVISIBLE : View.VISIBLE);
    sendButton.setVisibility(userInputEnabled ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View conversationView = inflater.inflate(R.layout.conversation, null);

    list = (ListView) conversationView.findViewById(R.id.list);
    adapter = new MessagesAdapter(getActivity());
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only place, tour and layer messages respond to a tap, by opening their searchable's URL.
        final Message message = adapter.getItem(position);
        if (message.hasSearchable()) {
          UrlDispatcher.dispatch(getActivity(), message.getSearchable().getUrl());
        }
      }

    });

    progressView = conversationView.findViewById(R.id.progress_bar);
    sendButton = conversationView.findViewById(R.id.send);
    // The button starts disabled, and the TextWatcher enables it at the first character.
    // Whitespace-only text also enables it, but send() then ignores that text.
    sendButton.setEnabled(false);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        send();
      }
    });
    messageView = (EditText) conversationView.findViewById(R.id.message);
    messageView.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        sendButton.setEnabled(s.length() > 0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
      }
    });
    messageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action sends, and returning true consumes the action.
        send();
        return true;
      }
    });
    return conversationView;
  }

  @Override
  public void onPause() {
    super.onPause();
    TheBus.get().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    TheBus.get().register(this);
    Log.i("Valvovio", "onResume");

    // list is assigned in onCreateView, so this guard skips the reload when resume runs before the
    // view exists.
    if (list != null) {
      reloadConversation();
      updateUi();
      ConnectService.get().sync();
    }
  }

  /**
   * Accepts events for the conversation on screen, or any event before one is loaded.
   * Conversation.equals also matches when either id is null. The event is ignored when the
   * fragment is detached, when the activity is finishing, or when the event's conversation has no
   * messages.
   */
  @Subscribe
  public void updateContent(ConversationUpdatedEvent event) {
    if (conversation == null || event.isFor(conversation)) {
      final Activity activity = getActivity();
      if (activity != null && !activity.isFinishing()) {
        if (!event.conversation.getMessages().isEmpty()) {
          // While sending, clear the input once the conversation holds a user message.
          if (!messageView.isEnabled()) {
            for (Message message : event.conversation.getMessages()) {
              if (message.getParticipant().isUserRole()) {
                messageView.setText("");
              }
            }
          }
          reloadConversation();
          updateUi();
        }
      }
    }
  }
}
