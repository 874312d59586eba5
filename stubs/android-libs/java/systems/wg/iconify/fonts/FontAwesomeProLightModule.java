// Stand-in for the iconify library's FontAwesomeProLightModule (no font is loaded).
package systems.wg.iconify.fonts;

public class FontAwesomeProLightModule {
}
