/*
 * Marker type with no methods; implementing it only makes peaks Serializable.
 */
package com.galmevik.mndb.common.spectrumdef;

import java.io.Serializable;

public interface PeakInterface extends Serializable {
}
