/*
 * Builds a paged 54-slot chest view of one player's punishment list, with a purple glass border,
 * the target's head in the top row, up to 28 entries in the 7x4 interior and previous, page, next
 * and close controls on the bottom row. The instance is at once the inventory holder and a click
 * and close listener, and events are matched to it by holder identity. open calls render, which
 * fills the inventory for currentPage and opens it. onClick moves currentPage and renders again,
 * and onClose unregisters the listener.
 */
package fr.pririria.purplenetwork.purplepunish.spigot.gui;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.geyser.GeyserSupport;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.util.Colors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * Spigot version of history GUI.
 */
public final class HistoryGui implements InventoryHolder, Listener {
   /**
    * 28 entries per page is 4 interior rows of 7 columns, the same count entrySlots produces.
    */
   private static final int ITEMS_PER_PAGE = 28;
   /**
    * The bottom-row controls sit at slots 47, 49, 51 and 53, which are 0-based columns 2, 4, 6 and
    * 8 of the sixth row; slot 4 is the middle of the top row.
    */
   private static final int SLOT_PREV = 47;
   private static final int SLOT_PAGE = 49;
   private static final int SLOT_NEXT = 51;
   private static final int SLOT_CLOSE = 53;
   private static final int SLOT_HEAD = 4;
   private final PurplePunishCore core;
   private final String targetName;
   private final UUID targetUuid;
   private final List<Punishment> punishments;
   private final int totalPages;
   private int currentPage = 0;
   private Inventory inventory;
   /**
    * Set at the start of every render so that text, and every item built afterwards, adapts its
    * colours for the player currently viewing.
    */
   private UUID viewer;

   /**
    * Translates colour codes first, then lets GeyserSupport adapt the result for the viewer's
    * client.
    */
   private String text(final String raw) {
      return GeyserSupport.adapt(this.viewer, Colors.colorize(raw));
   }


   public HistoryGui(PurplePunishCore core, String targetName, UUID targetUuid, List<Punishment> punishments) {
      this.core = core;
      this.targetName = targetName;
      this.targetUuid = targetUuid;
      this.punishments = punishments;
      // For example, 29 entries give ceil(29 / 28) = 2 pages; an empty list gives 0, which the max
      // raises to 1 so the indicator still reads page 1 of 1.
      this.totalPages = Math.max(1, (int)Math.ceil(punishments.size() / (double) ITEMS_PER_PAGE));
   }

   public void open(Player player) {
      this.render(player);
   }

   private Plugin getPlugin() {
      return Bukkit.getPluginManager().getPlugin("PurplePunish");
   }

   private void render(Player player) {
      this.viewer = player.getUniqueId();
      String rawTitle = "ᴘᴜɴɪꜱʜ ʜɪꜱᴛᴏʀʏ - " + this.targetName;
      // The cut to 30 characters happens before the bold code and colour tags are added, so the
      // final title can be longer than 30.
      if (rawTitle.length() > 30) {
         rawTitle = rawTitle.substring(0, 30);
      }
      String title = this.text("§l" + rawTitle);
      // The inventory is created only once, so its title is fixed at the first render; later page
      // changes clear and refill the same object.
      if (this.inventory == null) {
         this.inventory = Bukkit.createInventory(this, 54, title);
      }
      this.inventory.clear();
      ItemStack filler = this.glassPane();

      for(int i = 0; i < 9; ++i) {
         this.inventory.setItem(i, filler);
      }

      for(int i = 45; i < 54; ++i) {
         this.inventory.setItem(i, filler);
      }

      // Fills the left and right columns of rows 1 to 4 (slots 9/17, 18/26, 27/35, 36/44),
      // completing the border around the entry area.
      for(int row = 1; row < 5; ++row) {
         this.inventory.setItem(row * 9, filler);
         this.inventory.setItem(row * 9 + 8, filler);
      }

      this.inventory.setItem(SLOT_HEAD, this.headItem());

      // For example, with 40 entries on page index 1, start is 28 and end is 40, so 12 entries go
      // into the first 12 interior slots.
      int start = this.currentPage * ITEMS_PER_PAGE;
      int end = Math.min(start + ITEMS_PER_PAGE, this.punishments.size());
      int[] entrySlots = this.entrySlots();

      for(int i = start; i < end; ++i) {
         this.inventory.setItem(entrySlots[i - start], this.toItem(this.punishments.get(i)));
      }

      if (this.currentPage > 0) {
         // currentPage is 0-based, so its raw value is already the 1-based number of the previous
         // page; on page index 2 the lore reads Page 2.
         this.inventory.setItem(SLOT_PREV, this.navItem(Material.ARROW, this.text("<#A684FF>« <#FAF5FF>Previous page"), this.text("<#C4B4FF>Page <#FAF5FF>" + this.currentPage + "<#C4B4FF>/<#FAF5FF>" + this.totalPages)));
      } else {
         this.inventory.setItem(SLOT_PREV, this.navItem(Material.GRAY_DYE, this.text("<#7F7F7F>« First page"), null));
      }

      this.inventory.setItem(SLOT_PAGE, this.pageIndicator());
      if (this.currentPage < this.totalPages - 1) {
         // currentPage + 2 converts the 0-based index of the following page into its 1-based
         // number.
         this.inventory.setItem(SLOT_NEXT, this.navItem(Material.ARROW, this.text("<#FAF5FF>Next page <#A684FF>»"), this.text("<#C4B4FF>Page <#FAF5FF>" + (this.currentPage + 2) + "<#C4B4FF>/<#FAF5FF>" + this.totalPages)));
      } else {
         this.inventory.setItem(SLOT_NEXT, this.navItem(Material.GRAY_DYE, this.text("<#7F7F7F>Last page »"), null));
      }

      this.inventory.setItem(SLOT_CLOSE, this.navItem(Material.BARRIER, this.text("<#e74c3c>Close"), null));
      player.openInventory(this.inventory);
      // Each render registers this instance as a listener after opening, because reopening on a
      // page change closes the old view first, and onClose unregisters it.
      Bukkit.getPluginManager().registerEvents(this, this.getPlugin());
   }

   /**
    * Maps entry positions to interior slots row by row, from slot 10 (row 1, column 1) to slot 43
    * (row 4, column 7).
    */
   private int[] entrySlots() {
      int[] slots = new int[ITEMS_PER_PAGE];
      int idx = 0;

      for(int row = 1; row <= 4; ++row) {
         for(int col = 1; col <= 7; ++col) {
            slots[idx++] = row * 9 + col;
         }
      }

      return slots;
   }

   private ItemStack toItem(Punishment p) {
      // The switch expression picks an icon for each of the five punishment types.
      Material material = switch (p.getType()) {
         case BAN -> Material.BARRIER;
         case BANIP -> Material.STRUCTURE_VOID;
         case MUTE -> Material.PAPER;
         case WARN -> Material.YELLOW_BANNER;
         case KICK -> Material.LEATHER_BOOTS;
      };
      ItemStack item = new ItemStack(material);
      ItemMeta meta = item.getItemMeta();
      // Without item meta the bare icon is returned, with no name or lore.
      if (meta == null) {
         return item;
      } else {
         Map<String, String> placeholders = this.core.messages().punishmentPlaceholders(p);
         String typeName = this.core.messages().typeDisplay(p);
         meta.setDisplayName(this.text("<#FAF5FF>" + typeName + " <#A684FF>#" + p.getId()));
         List<String> lore = new ArrayList<>();
         lore.add(this.text("<#C4B4FF>Operator §8» <#FAF5FF>" + placeholders.get("OPERATOR")));
         lore.add(this.text("<#C4B4FF>Reason §8» <#FAF5FF>" + placeholders.get("REASON")));
         lore.add(this.text("<#C4B4FF>Duration §8» <#FAF5FF>" + placeholders.get("DURATION")));
         lore.add(this.text("<#C4B4FF>Start §8» <#FAF5FF>" + placeholders.get("START_DATE")));
         lore.add(this.text("<#C4B4FF>Remaining §8» <#FAF5FF>" + placeholders.get("TIME_REMAINING")));
         // The status colour comes from isCurrentlyActive (green when active, red otherwise),
         // while the text comes from the HAS_EXPIRED placeholder.
         lore.add(this.text("<#C4B4FF>Status §8» " + (p.isCurrentlyActive() ? "<#28b463>" : "<#e74c3c>") + placeholders.get("HAS_EXPIRED")));
         // The revocation section, with a blank separator line, is added only when a revoker name
         // is recorded.
         if (p.getRevokerName() != null) {
            lore.add("");
            lore.add(this.text("<#A684FF>Revoked by <#FAF5FF>" + p.getRevokerName()));
         }

         meta.setLore(lore);
         item.setItemMeta(meta);
         return item;
      }
   }

   private ItemStack glassPane() {
      ItemStack item = new ItemStack(Material.PURPLE_STAINED_GLASS_PANE);
      ItemMeta meta = item.getItemMeta();
      if (meta != null) {
         // A single space as the display name gives the border panes an empty-looking name.
         meta.setDisplayName(" ");
         item.setItemMeta(meta);
      }

      return item;
   }

   private ItemStack headItem() {
      ItemStack item = new ItemStack(Material.PLAYER_HEAD);
      ItemMeta meta = item.getItemMeta();
      if (meta instanceof SkullMeta skull) {
         try {
            // The skin owner is set only for non-Bedrock UUIDs, and any exception from that lookup
            // is ignored, so the head still receives its name and lore.
            if (!GeyserSupport.isBedrockUuid(this.targetUuid)) {
               skull.setOwningPlayer(Bukkit.getOfflinePlayer(this.targetUuid));
            }
         } catch (Exception e) {
         }

         skull.setDisplayName(this.text("<#FAF5FF>§l" + this.targetName));
         List<String> lore = new ArrayList<>();
         lore.add(this.text("<#C4B4FF>UUID §8» <#A684FF>" + this.targetUuid));
         lore.add(this.text("<#C4B4FF>Total punishments §8» <#FAF5FF>" + this.punishments.size()));
         skull.setLore(lore);
         item.setItemMeta(skull);
      }

      return item;
   }

   private ItemStack pageIndicator() {
      ItemStack item = new ItemStack(Material.BOOK);
      ItemMeta meta = item.getItemMeta();
      if (meta != null) {
         meta.setDisplayName(this.text("<#A684FF>§lPage <#FAF5FF>" + (this.currentPage + 1) + " <#A684FF>/ <#FAF5FF>" + this.totalPages));
         List<String> lore = new ArrayList<>();
         // The shown count is min(28, total − page × 28); for example, 40 entries on page index 1
         // give 12, and an empty list gives 0.
         lore.add(this.text("<#C4B4FF>Showing <#FAF5FF>" + Math.min(ITEMS_PER_PAGE, this.punishments.size() - this.currentPage * ITEMS_PER_PAGE) + " <#C4B4FF>of <#FAF5FF>" + this.punishments.size() + " <#C4B4FF>entries"));
         meta.setLore(lore);
         item.setItemMeta(meta);
      }

      return item;
   }

   private ItemStack navItem(Material material, String name, String loreLine) {
      ItemStack item = new ItemStack(material);
      ItemMeta meta = item.getItemMeta();
      if (meta != null) {
         meta.setDisplayName(this.text(name));
         if (loreLine != null) {
            meta.setLore(List.of(loreLine));
         }

         item.setItemMeta(meta);
      }

      return item;
   }

   @EventHandler
   public void onClick(InventoryClickEvent event) {
      // Every open HistoryGui receives every click, so only events on this instance's inventory
      // are handled, and all of them are cancelled so nothing can be taken out.
      if (event.getInventory().getHolder() == this) {
         event.setCancelled(true);
         if (event.getCurrentItem() != null) {
            if (event.getWhoClicked() instanceof Player player) {
               int slot = event.getSlot();
               // The page bounds are checked again here, so clicking the grey-dye placeholders on
               // the first or last page does nothing.
               if (slot == SLOT_PREV && this.currentPage > 0) {
                  --this.currentPage;
                  this.render(player);
               } else if (slot == SLOT_NEXT && this.currentPage < this.totalPages - 1) {
                  ++this.currentPage;
                  this.render(player);
               } else if (slot == SLOT_CLOSE) {
                  player.closeInventory();
               }

               // Bedrock viewers get an explicit inventory resync after each handled click on an
               // item.
               if (GeyserSupport.isBedrockUuid(player.getUniqueId())) {
                  player.updateInventory();
               }
            }
         }
      }
   }

   @EventHandler
   public void onClose(InventoryCloseEvent event) {
      // Removes both handlers of this instance, so later events stop reaching a closed view.
      if (event.getInventory().getHolder() == this) {
         HandlerList.unregisterAll(this);
      }
   }

   /**
    * This is null until the first render has created the inventory.
    */
   public Inventory getInventory() {
      return this.inventory;
   }
}
