/*
 * Three choices of light to switch: the LED, the screen, or both.
 */
package flash.light.wedoonefr;

public enum LightSource {
    LED, SCREEN, SCREEN_AND_LED
}
