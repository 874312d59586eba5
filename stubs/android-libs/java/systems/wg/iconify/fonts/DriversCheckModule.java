// Stand-in for the iconify library's DriversCheckModule (no font is loaded).
package systems.wg.iconify.fonts;

public class DriversCheckModule {
}
