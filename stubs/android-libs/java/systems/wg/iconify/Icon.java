// Stand-in for the iconify library's Icon: the type of every icon constant.
package systems.wg.iconify;

public interface Icon {
}
