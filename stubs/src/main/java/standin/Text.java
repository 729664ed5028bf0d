// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** How the console shows text: colour codes removed, a click event as "(click: /command)" after its text. */
final class Text {
    private Text() {
    }

    static String strip(String text) {
        return text == null ? "null" : text.replaceAll("(?i)[\u00a7&][0-9a-fk-or]", "");
    }

    static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        render(component, out);
        return strip(out.toString());
    }

    private static void render(Component component, StringBuilder out) {
        if (component instanceof TextComponent text) {
            out.append(text.content());
        } else {
            out.append(PlainTextComponentSerializer.plainText().serialize(component.children(java.util.List.of())));
        }
        for (Component child : component.children()) {
            render(child, out);
        }
        ClickEvent click = component.clickEvent();
        if (click != null) {
            out.append(" (click: ").append(click.value()).append(")");
        }
    }
}
