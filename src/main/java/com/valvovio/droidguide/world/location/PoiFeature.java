/*
 * Holds one feature attached to a POI by poiId, with a score, a speciality flag, a name, a type
 * and an HTML id. The is-methods classify a feature purely by its type string. Most compare the
 * type exactly, while the two dish checks ignore case, so "+Dish" or "DISH" still match.
 */
package com.valvovio.droidguide.world.location;

import com.valvovio.mapper.Column;

public class PoiFeature {

  @Column("poi_id")
  private String poiId;

  @Column("score")
  private double score;

  @Column("is_speciality")
  private boolean speciality;

  @Column("name")
  private String name;

  @Column("type")
  private String type;

  @Column("html_id")
  private String htmlId;

  /**
   * Leaves every field at its default, for callers that fill the object through setters.
   */
  public PoiFeature() {
    super();
  }

  public PoiFeature(String poiId, double score, boolean speciality, String name, String type, String htmlId) {
    super();
    this.poiId = poiId;
    this.score = score;
    this.speciality = speciality;
    this.name = name;
    this.type = type;
    this.htmlId = htmlId;
  }

  public String getHtmlId() {
    return htmlId;
  }

  public String getName() {
    return name;
  }

  public String getPoiId() {
    return poiId;
  }

  public double getScore() {
    return score;
  }

  public String getType() {
    return type;
  }

  public boolean isArt() {
    return "art".equals(getType());
  }

  public boolean isBadge() {
    return "badge".equals(getType());
  }

  /**
   * The leading "+" keeps this check apart from isGoodForDish: "+dish" matches only here and
   * "dish" only there.
   */
  public boolean isBestForDish() {
    return "+dish".equalsIgnoreCase(getType());
  }

  public boolean isCuisine() {
    return "cuisine".equals(getType());
  }

  public boolean isGoodForDish() {
    return "dish".equalsIgnoreCase(getType());
  }

  public boolean isParentTag() {
    return "parent".equals(getType());
  }

  public boolean isSpeciality() {
    return speciality;
  }

  public boolean isSupertag() {
    return "supertag".equals(getType());
  }

  public void setHtmlId(String htmlId) {
    this.htmlId = htmlId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPoiId(String poiId) {
    this.poiId = poiId;
  }

  public void setScore(double score) {
    this.score = score;
  }

  public void setSpeciality(boolean speciality) {
    this.speciality = speciality;
  }

  public void setType(String type) {
    this.type = type;
  }
}
