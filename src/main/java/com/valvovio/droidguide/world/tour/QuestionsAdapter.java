package com.valvovio.droidguide.world.tour;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;

import java.util.List;

/**
 * Rows for the product's booking questions: title, subtitle and an answer field that writes the
 * typed text straight into its BookingQuestion.
 */
public class QuestionsAdapter extends BaseAdapter {
  private final List<BookingQuestion> questions;
  private final LayoutInflater inflater;

  public QuestionsAdapter(Activity context, List<BookingQuestion> questions) {
    this.questions = questions;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return questions.size();
  }

  @Override
  public Object getItem(int position) {
    return questions.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    EditText answerView;
    if (view == null) {
      view = inflater.inflate(R.layout.booking_question_item, parent, false);
      answerView = (EditText) view.findViewById(R.id.questionAnswer);
      final EditText boundView = answerView;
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
          BookingQuestion question = (BookingQuestion) boundView.getTag();
          if (question != null) {
            question.setAnswer(s.toString().trim());
          }
        }
      });
    } else {
      answerView = (EditText) view.findViewById(R.id.questionAnswer);
    }
    BookingQuestion question = questions.get(position);
    ((TextView) view.findViewById(R.id.questionTitle)).setText(question.getTitle());
    TextView subTitleView = (TextView) view.findViewById(R.id.questionSubTitle);
    String subTitle = Strings.isNullOrEmpty(question.getSubTitle())
        ? question.getMessage() : question.getSubTitle();
    subTitleView.setText(subTitle);
    subTitleView.setVisibility(Strings.isNullOrEmpty(subTitle) ? View.GONE : View.VISIBLE);
    answerView.setTag(null);
    answerView.setText(Strings.nullToEmpty(question.getAnswer()));
    answerView.setTag(question);
    return view;
  }
}
