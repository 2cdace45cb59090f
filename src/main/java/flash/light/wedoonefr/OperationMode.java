/*
 * Two modes: a steady light, or a light flashed on and off.
 */
package flash.light.wedoonefr;

public enum OperationMode {
    FLASHLIGHT, STROBE
}
