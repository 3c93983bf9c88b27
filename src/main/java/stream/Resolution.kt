/*
 * Size classes used in stream configs of guaranteed camera combinations.
 */
package stream

/** Size classes of guaranteed stream combinations. */
enum class Resolution {
    X_VGA,
    S720P_16_9,
    S1080P_16_9,
    S1080P_4_3,
    S1440P_16_9,
    UHD,
    MAXIMUM_16_9,
    MAXIMUM_4_3,
}
