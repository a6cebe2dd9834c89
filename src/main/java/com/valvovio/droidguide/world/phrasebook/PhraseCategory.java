package com.valvovio.droidguide.world.phrasebook;

import com.valvovio.mapper.Column;

/**
 * A category of phrases in one phrasebook language (created by SQL to Java mapping).
 */
public class PhraseCategory {

  @Column("_id")
  private String id;
  @Column("name")
  private String name;
  @Column("language_id")
  private String languageId;

  public String getId() {
    return id;
  }

  public String getLanguageId() {
    return languageId;
  }

  /**
   * The name, which is what a plain ArrayAdapter of categories shows.
   */
  @Override
  public String toString() {
    return name;
  }
}
