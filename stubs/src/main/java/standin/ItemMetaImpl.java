// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real API.
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Item meta: a name and lore; books add a title and pages, heads an owner. */
public class ItemMetaImpl implements ItemMeta, Serializable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private List<String> lore;

    public static ItemMeta forMaterial(Material type) {
        switch (type) {
            case WRITABLE_BOOK, WRITTEN_BOOK:
                return new Book();
            case PLAYER_HEAD:
                return new Skull();
            default:
                return new ItemMetaImpl();
        }
    }

    /** The given meta made to fit the item type: what the type can't hold is dropped. */
    public static ItemMeta forMaterial(Material type, ItemMeta from) {
        ItemMetaImpl meta = (ItemMetaImpl) forMaterial(type);
        ItemMetaImpl source = (ItemMetaImpl) from;
        meta.displayName = source.displayName;
        meta.lore = source.lore == null ? null : new ArrayList<>(source.lore);
        if (meta instanceof Book book && source instanceof Book sourceBook) {
            book.title = sourceBook.title;
            book.pages = new ArrayList<>(sourceBook.pages);
        }
        if (meta instanceof Skull skull && source instanceof Skull sourceSkull) {
            skull.owner = sourceSkull.owner;
        }
        return meta;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> newLore) {
        lore = newLore == null ? null : new ArrayList<>(newLore);
    }

    @Override
    public ItemMeta clone() {
        return forMaterial(this instanceof Book ? Material.WRITABLE_BOOK
            : this instanceof Skull ? Material.PLAYER_HEAD : Material.STONE, this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Objects.equals(displayName, ((ItemMetaImpl) obj).displayName)
            && Objects.equals(lore, ((ItemMetaImpl) obj).lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + "}";
    }

    static class Book extends ItemMetaImpl implements BookMeta {
        private static final long serialVersionUID = 1L;

        private String title;
        private List<String> pages = new ArrayList<>();

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && title == null && pages.isEmpty();
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean setTitle(String newTitle) {
            // Any title is taken and true returned, while the server's BookMeta refuses titles
            // over 32 characters and returns false.
            title = newTitle;
            return true;
        }

        @Override
        public List<String> getPages() {
            return new ArrayList<>(pages);
        }

        @Override
        public void setPages(List<String> newPages) {
            pages = new ArrayList<>(newPages);
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && Objects.equals(title, ((Book) obj).title) && pages.equals(((Book) obj).pages);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), title, pages);
        }
    }

    static class Skull extends ItemMetaImpl implements SkullMeta {
        private static final long serialVersionUID = 1L;

        private UUID owner;

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && owner == null;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner == null ? null : Bukkit.getOfflinePlayer(owner);
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            owner = player == null ? null : player.getUniqueId();
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && Objects.equals(owner, ((Skull) obj).owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), owner);
        }
    }
}
