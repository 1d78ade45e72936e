// Host glue: the console lines a player does on the client side (screens, renderer, tooltip, creative tab, JEI, anvil).
package standin.host;

import standin.host.client.ItemLines;
import standin.host.client.RenderLine;
import standin.host.client.ScreenLines;
import standin.host.jei.StandInJei;

public final class ClientLines {
    private ClientLines() {
    }

    /** Runs `word rest` when it is one of the client lines; false for any other word. */
    public static boolean handle(Host host, String word, String rest) {
        String args = rest == null ? "" : rest.trim();
        switch (word) {
            case "screen" -> ScreenLines.screen(host, args);
            case "click" -> {
                ScreenLines.click(host, args);
                host.runQueues();
                host.flush();
            }
            case "type" -> ScreenLines.type(host, args);
            case "esc" -> ScreenLines.esc(host);
            case "render" -> RenderLine.render(host, args);
            case "tooltip" -> ItemLines.tooltip(host);
            case "creative" -> ItemLines.creative(host);
            case "anvil" -> ItemLines.anvil(host, args);
            case "jei" -> StandInJei.run(host);
            default -> {
                return false;
            }
        }
        return true;
    }
}
