/*
 * Holds one phrasebook row whose columns map onto fields through Column annotations. From the
 * language id it also derives a display language name and a speech locale.
 */
package com.valvovio.droidguide.world.phrasebook;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.valvovio.mapper.Column;

import java.util.Locale;
import java.util.Map;

/**
 * Phrase business object (created by SQL to Java mapping).
 */
public class Phrase {

  @Column("annotation")
  private String annotation;
  @Column("english_phrase")
  private String englishPhrase;
  @Column("language_id")
  private String languageId;
  @Column("spoken_phrase")
  private String spokenTranslation;
  @Column("written_phrase")
  private String writtenTranslation;
  /**
   * An instance field filled by the initializer below, so each Phrase builds its own 16-entry map
   * keyed by the full language id.
   */
  Map<String, Locale> LOCALES_BY_LANGUAGE_ID = Maps.newHashMap();

  {
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Cantonese", new Locale("yue"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Chinese", Locale.CHINESE);
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Dutch", new Locale("nl"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/French", Locale.FRENCH);
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/German", Locale.GERMAN);
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Hindi", new Locale("hi"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Indonesian", new Locale("in"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Italian", Locale.ITALIAN);
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Japanese", Locale.JAPANESE);
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Korean", Locale.KOREAN);
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Polish", new Locale("pl"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Portuguese", new Locale("pt"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Russian", new Locale("ru"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Spanish", new Locale("es"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Thai", new Locale("th"));
    LOCALES_BY_LANGUAGE_ID.put("phrasebook/Turkish", new Locale("tr"));
  }

  public String getAnnotation() {
    return annotation;
  }

  public String getEnglishPhrase() {
    return englishPhrase;
  }

  /**
   * Takes the text after the last "/": "phrasebook/French" gives "French", and an id without a
   * slash comes back whole. Requires a non-null languageId.
   */
  public String getLanguage() {
    String[] split = languageId.split("/");
    return split[split.length - 1];
  }

  public String getLanguageId() {
    return languageId;
  }

  /**
   * Returns null for a null or empty id and for any id not in the map; "phrasebook/Cantonese" maps
   * to Locale("yue"). PhraseListFragment hides its speak button when this returns null.
   */
  public Locale getLocale() {
    return Strings.isNullOrEmpty(languageId) ? null : LOCALES_BY_LANGUAGE_ID.get(languageId);
  }

  public String getSpokenTranslation() {
    return spokenTranslation;
  }

  public String getWrittenTranslation() {
    return writtenTranslation;
  }

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }

  public void setEnglishPhrase(String englishPhrase) {
    this.englishPhrase = englishPhrase;
  }

  public void setLanguageId(String languageId) {
    this.languageId = languageId;
  }

  public void setSpokenTranslation(String spokenTranslation) {
    this.spokenTranslation = spokenTranslation;
  }

  public void setWrittenTranslation(String writtenTranslation) {
    this.writtenTranslation = writtenTranslation;
  }
}
