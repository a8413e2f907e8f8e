/*
 * Axis-aligned float rectangle from (fromX, fromY) to (toX, toY), used as the limits of point
 * data. It is read from a JSON node with those four keys. Jackson writes it through the four
 * getters under the same keys, so toJSONString output can be read back through the JsonNode
 * constructor.
 */
package com.galmevik.mndb.common.spectrumdef;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class RectF {
  private float fromX;
  private float fromY;
  private float toX;
  private float toY;

  public float getFromX() { return this.fromX; }
  public float getFromY() { return this.fromY; }
  public float getToX()   { return this.toX;   }
  public float getToY()   { return this.toY;   }

  public RectF() {
    this.fromX = 0;
    this.fromY = 0;
    this.toX = 0;
    this.toY = 0;
  }

  public RectF(float fromX, float fromY, float toX, float toY) {
    this.fromX = fromX;
    this.fromY = fromY;
    this.toX = toX;
    this.toY = toY;
  }

  public RectF(JsonNode node) {
    // A missing key reads as 0, so an empty or missing node gives the zero rectangle.
    this.fromX = node.path("fromX").floatValue();
    this.fromY = node.path("fromY").floatValue();
    this.toX = node.path("toX").floatValue();
    this.toY = node.path("toY").floatValue();
  }

  /**
   * Unlike Points.toJSONString, this passes a serialisation failure on to the caller.
   */
  public String toJSONString() throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    String result = objectMapper.writeValueAsString(this);
    return result;
  }

  @Override
  public String toString() {
    return String.format("[%f, %f, %f, %f]", this.fromX, this.fromY, this.toX, this.toY);
  }

  /**
   * Bounding box of both rectangles: [0,0,1,1] united with [2,-1,3,0.5] gives [0,-1,3,1].
   */
  public RectF united(RectF rectangle) {
    return new RectF(Math.min(this.fromX, rectangle.fromX),
                     Math.min(this.fromY, rectangle.fromY),
                     Math.max(this.toX, rectangle.toX),
                     Math.max(this.toY, rectangle.toY) );
  }

  /**
   * Width and height are plain differences, so they turn negative when a to-coordinate is below
   * its from-coordinate.
   */
  public float width() { return this.toX - this.fromX; }

  public float height() { return this.toY - this.fromY; }

}
