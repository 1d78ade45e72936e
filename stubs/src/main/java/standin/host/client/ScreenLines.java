// Host glue: the console's screen, click, type and esc lines, used on the client's open screen.
package standin.host.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Player;
import standin.host.Host;

public final class ScreenLines {
    /** Where the mouse rests while the console draws a frame: off screen, so nothing is hovered. */
    private static final int NO_MOUSE = -1;

    private ScreenLines() {
    }

    public static void screen(Host host, String args) {
        Minecraft mc = host.client();
        if (args.equals("inventory")) {
            Player player = mc.player != null ? mc.player : host.player();
            mc.setScreen(new InventoryScreen(player));
            host.flush();
        } else if (!args.isEmpty()) {
            host.print("usage: screen [inventory]");
            return;
        }
        Screen screen = mc.screen;
        if (screen == null) {
            host.print("screen: none");
            return;
        }
        List<GuiGraphics.Drawn> own = frame(screen);
        host.print("screen: \"" + screen.getTitle().getString() + "\" (" + screen.getClass().getSimpleName() + ")");
        List<GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++) {
            GuiEventListener child = children.get(i);
            if (child instanceof ObjectSelectionList<?> list) {
                printList(host, i + 1, list);
            } else {
                host.print("#" + (i + 1) + " " + describe(child));
            }
        }
        for (GuiGraphics.Drawn drawn : own) {
            host.print("drew " + drawn);
        }
    }

    public static void click(Host host, String args) {
        Screen screen = host.client().screen;
        if (screen == null) {
            host.print("click: no screen open");
            return;
        }
        frame(screen);
        List<GuiEventListener> children = screen.children();
        double x;
        double y;
        String what;
        if (args.startsWith("row ")) {
            ObjectSelectionList<?> list = (ObjectSelectionList<?>) children.stream()
                    .filter(c -> c instanceof ObjectSelectionList<?>).findFirst().orElse(null);
            int row = parse(args.substring(4).trim());
            if (list == null || row < 1 || row > list.children().size()) {
                host.print("click: no row " + args.substring(4).trim());
                return;
            }
            int rowHeight = list.getRowTop(1) - list.getRowTop(0);
            double centre = list.getRowTop(row - 1) + rowHeight / 2.0;
            if (centre < list.getY() || centre >= list.getY() + list.getHeight()) {
                list.setScrollAmount(list.getScrollAmount() + centre - (list.getY() + list.getHeight() / 2.0));
                centre = list.getRowTop(row - 1) + rowHeight / 2.0;
            }
            x = list.getRowLeft() + list.getRowWidth() / 2.0;
            y = centre;
            what = "row " + row + " \"" + list.children().get(row - 1).getNarration().getString() + "\"";
        } else {
            int index = -1;
            if (args.startsWith("#")) {
                index = parse(args.substring(1)) - 1;
            } else {
                for (int pass = 0; pass < 2 && index < 0; pass++) {
                    for (int i = 0; i < children.size() && index < 0; i++) {
                        String label = children.get(i) instanceof AbstractWidget w ? label(w) : "";
                        if (pass == 0 ? label.equalsIgnoreCase(args)
                                : !args.isEmpty() && label.toLowerCase().contains(args.toLowerCase())) {
                            index = i;
                        }
                    }
                }
            }
            if (index < 0 || index >= children.size() || !(children.get(index) instanceof AbstractWidget widget)) {
                host.print("click: no widget " + args);
                return;
            }
            x = widget.getX() + widget.getWidth() / 2.0;
            y = widget.getY() + widget.getHeight() / 2.0;
            what = "#" + (index + 1) + " \"" + label(widget) + "\"";
        }
        boolean handled = screen.mouseClicked(x, y, 0);
        host.print((handled ? "clicked " : "click did nothing on ") + what);
    }

    public static void type(Host host, String text) {
        Screen screen = host.client().screen;
        if (screen == null || !(screen.getFocused() instanceof EditBox box)) {
            host.print("type: no text box has focus");
            return;
        }
        // The player clears the box with backspace first, so the text typed replaces what was there.
        for (int n = box.getValue().length(); n > 0; n--) {
            screen.keyPressed(EditBox.KEY_BACKSPACE, 0, 0);
        }
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
        }
        host.print("typed \"" + text + "\": value \"" + box.getValue() + "\"");
        host.flush();
    }

    public static void esc(Host host) {
        Minecraft mc = host.client();
        Screen screen = mc.screen;
        if (screen == null) {
            host.print("esc: no screen open");
            return;
        }
        screen.keyPressed(Screen.KEY_ESCAPE, 0, 0);
        host.print("esc: \"" + screen.getTitle().getString() + "\" " + (mc.screen == screen ? "stays open" : "closed"));
        host.flush();
    }

    /** Draws one frame of the screen; returns what the screen drew itself (not its widgets). */
    private static List<GuiGraphics.Drawn> frame(Screen screen) {
        // GuiGraphics is made with no arguments in this stub and lists through drawn() what it was
        // asked to draw, unlike Minecraft's GuiGraphics, which takes the client and a buffer
        // source, draws to them and keeps no such list.
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, NO_MOUSE, NO_MOUSE, 0.0F);
        List<GuiGraphics.Drawn> own = new ArrayList<>(graphics.drawn());
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Renderable renderable) {
                GuiGraphics alone = new GuiGraphics();
                renderable.render(alone, NO_MOUSE, NO_MOUSE, 0.0F);
                alone.drawn().forEach(own::remove);
            }
        }
        return own;
    }

    private static void printList(Host host, int number, ObjectSelectionList<?> list) {
        List<? extends ObjectSelectionList.Entry<?>> rows = list.children();
        host.print("#" + number + " list " + list.getClass().getSimpleName() + ", " + rows.size() + " rows");
        int rowHeight = list.getRowTop(1) - list.getRowTop(0);
        for (int i = 0; i < rows.size(); i++) {
            ObjectSelectionList.Entry<?> row = rows.get(i);
            host.print("  row " + (i + 1) + " \"" + row.getNarration().getString() + "\""
                    + (list.getSelected() == row ? " selected" : ""));
            GuiGraphics graphics = new GuiGraphics();
            row.render(graphics, i, list.getRowTop(i), list.getRowLeft(), list.getRowWidth(), rowHeight - 4,
                    NO_MOUSE, NO_MOUSE, false, 0.0F);
            for (GuiGraphics.Drawn drawn : graphics.drawn()) {
                host.print("    drew " + drawn);
            }
        }
    }

    private static String describe(GuiEventListener child) {
        if (!(child instanceof AbstractWidget widget)) {
            return child.getClass().getSimpleName();
        }
        StringBuilder out = new StringBuilder(widget.getClass().getSimpleName()).append(" \"").append(label(widget)).append('"');
        if (widget instanceof EditBox box) {
            out.append(" value \"").append(box.getValue()).append('"');
        }
        out.append(widget.active ? " active" : " inactive");
        if (widget.isFocused()) {
            out.append(" focused");
        }
        if (widget.getTooltip() != null) {
            out.append(" tooltip \"").append(widget.getTooltip().message().getString()).append('"');
        }
        return out.toString();
    }

    /** The widget's message, or for a button without one (an icon button) what it narrates. */
    private static String label(AbstractWidget widget) {
        String message = widget.getMessage().getString();
        return message.isEmpty() && widget instanceof Button button ? button.createNarrationMessage().getString() : message;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
