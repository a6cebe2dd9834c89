package com.valvovio.droidguide.world.tour;

import java.io.Serializable;

/**
 * A question the tour operator asks with each booking (for example the pick-up hotel); the
 * user's answer is kept on it and sent with the booking.
 */
public class BookingQuestion implements Serializable {
  /**
   * Every field is a String or a primitive, which keeps the class Serializable.
   */
  private String message;
  private int questionId;
  private boolean required;
  private int sortOrder;
  private String subTitle;
  private String title;
  /**
   * Null until the user types. QuestionsAdapter shows null as an empty field and stores the typed
   * text trimmed, so a cleared field leaves "" rather than null.
   */
  private String answer;

  public String getAnswer() {
    return answer;
  }

  public String getMessage() {
    return message;
  }

  public int getQuestionId() {
    return questionId;
  }

  public String getSubTitle() {
    return subTitle;
  }

  public String getTitle() {
    return title;
  }

  public void setAnswer(String answer) {
    this.answer = answer;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setQuestionId(int questionId) {
    this.questionId = questionId;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  public void setSubTitle(String subTitle) {
    this.subTitle = subTitle;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
