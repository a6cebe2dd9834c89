package com.valvovio.droidguide.world.tour;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.BaseListAdapter;
import com.valvovio.droidguide.world.R;

import java.util.List;

/**
 * Rows for the product's booking questions: title, subtitle and an answer field that writes the
 * typed text straight into its BookingQuestion.
 */
public class QuestionsAdapter extends BaseListAdapter<BookingQuestion> {
  public QuestionsAdapter(Activity context, List<BookingQuestion> questions) {
    super(questions, R.layout.booking_question_item, context);
  }

  @Override
  public void instantiateView(View view, BookingQuestion question) {
    final EditText answerView = (EditText) view.findViewById(R.id.questionAnswer);
    // A freshly inflated row: its field has no question yet; a recycled row's field has one.
    if (answerView.getTag() == null) {
      // One watcher per row; it writes into whichever question the row shows now, kept as the
      // field's tag, so recycled rows never write into an earlier question.
      answerView.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          BookingQuestion question = (BookingQuestion) answerView.getTag();
          if (question != null) {
            // Answers are stored trimmed, and every change is written, so the question always
            // holds the field's current text.
            question.setAnswer(s.toString().trim());
          }
        }
      });
    }
    ((TextView) view.findViewById(R.id.questionTitle)).setText(question.getTitle());
    TextView subTitleView = (TextView) view.findViewById(R.id.questionSubTitle);
    // The message serves as the subtitle when there is none. The line is hidden only when both are
    // null or empty.
    String subTitle = Strings.isNullOrEmpty(question.getSubTitle())
        ? question.getMessage() : question.getSubTitle();
    subTitleView.setText(subTitle);
    subTitleView.setVisibility(Strings.isNullOrEmpty(subTitle) ? View.GONE : View.VISIBLE);
    // The tag is cleared before setText because the watcher also fires for this programmatic
    // change. On a recycled row it would otherwise write this question's answer into the previous
    // question.
    answerView.setTag(null);
    answerView.setText(Strings.nullToEmpty(question.getAnswer()));
    answerView.setTag(question);
  }
}
