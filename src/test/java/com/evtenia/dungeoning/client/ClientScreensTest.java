/*
 * Drives the mod's client screens, HUD and key renderer through a host started in a temporary game
 * folder, checking the text the host prints back. Each test writes its config and preview images
 * before calling Host.start, keeps the started host in a field for the out helper, and stops it in
 * a finally block. The first test walks one player through reload, selection, the key renderer,
 * the inventory return button and a reset all. The second calls the client handlers and cache
 * directly to pin down rules that are awkward to reach through commands, such as cooldown
 * estimates, label rounding and row colours.
 */
package com.evtenia.dungeoning.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.client.gui.DungeonPreviewTextures;
import com.evtenia.dungeoning.client.gui.DungeonReloadScreen;
import com.evtenia.dungeoning.client.gui.DungeonSelectionList;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.network.payload.DungeonListEntry;
import com.evtenia.dungeoning.network.payload.DungeonReloadFinishedPayload;
import com.evtenia.dungeoning.network.payload.DungeonReloadProgressPayload;
import com.evtenia.dungeoning.network.payload.OpenDungeonSelectPayload;
import com.evtenia.dungeoning.network.payload.ResetDungeonsPayload;
import com.evtenia.dungeoning.network.payload.SyncPlayerDungeonDataPayload;
import com.evtenia.dungeoning.testing.TestPack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Issue 8: client screens, HUD and renderer (jobs 4, 5, 30, 31, 32), driven through the host's client. */
class ClientScreensTest {
    /**
     * Return-button item expected after any server sync; the tests put another item into the cache
     * first, so seeing this one again shows that a fresh sync arrived.
     */
    private static final ResourceLocation COMPASS = ResourceLocation.withDefaultNamespace("compass");
    /**
     * The leading space lets it be appended straight after tp coordinates, moving the player into
     * the dungeon dimension.
     */
    private static final String IN_DUNGEONS = " evtenia_dungeoning:dungeons";

    /**
     * JUnit gives each test its own empty folder, so the config, images and world written by one
     * test never reach the other.
     */
    @TempDir
    Path gameDir;
    /**
     * Set by each test before out is used and stopped in that test's finally block.
     */
    private Host host;

    /** What the console printed for the line, as one text. */
    private String out(String line) {
        // Joined into one string so a single contains check can match text on any printed line.
        return String.join("\n", host.send(line));
    }

    /**
     * Must run before Host.start so the server reads this file on startup. Both cooldowns are one
     * minute, which is why the tests expect "Reset in 1 min" labels and wait 1200 ticks for the
     * return button.
     */
    private void config(TestPack... packs) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("return_cooldown_minutes", 1);
        root.addProperty("reset_cooldown_minutes", 1);
        JsonArray dungeons = new JsonArray();
        for (TestPack pack : packs) {
            pack.writePack(gameDir);
            JsonObject entry = pack.entry();
            // Each dungeon points at id.png, but only files written by png exist, so a dungeon
            // without one shows "?" as its preview.
            entry.addProperty("image", pack.id() + ".png");
            dungeons.add(entry);
        }
        root.add("dungeons", dungeons);
        Path dir = gameDir.resolve("config/evtenia_dungeoning");
        // Created even when no pack is given, so png can still write a file later in clientRules.
        Files.createDirectories(dir.resolve("images"));
        Files.writeString(dir.resolve("dungeons.json"), root.toString());
    }

    private void png(String name) throws IOException {
        // A blank 16x8 image is enough, since only the file's existence is checked, not its
        // pixels.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB), "png",
                gameDir.resolve("config/evtenia_dungeoning/images").resolve(name).toFile());
    }

    @Test
    void screensAndRendererFromTheConsole() throws IOException {
        // Three dungeons, but previews only for crypt and mine, so vault exercises the
        // missing-image path.
        config(TestPack.dungeon("crypt"), TestPack.dungeon("mine"), TestPack.dungeon("vault"));
        png("crypt.png");
        png("mine.png");
        host = Host.start(gameDir);
        try {
            // Job 32: a player's reload shows status, bar and step label per progress payload; esc keeps it.
            assertTrue(out("/dungeon reload").contains("[screen] Reloading Dungeons"));
            // The FULL reload has four steps (config, instances, events, players); right after the
            // command none has run, so the screen shows 0 / 4 and the config status.
            String first = out("screen");
            assertTrue(first.contains("\"Reading the dungeon config\"") && first.contains("\"0 / 4\""));
            assertTrue(out("esc").contains("stays open"));
            // Each tick runs one step: after two ticks the config and instance steps are done, so
            // 2 / 4 and the events status are shown. Two more ticks finish the players step, and
            // the finished packet closes the screen.
            host.send("tick 1");
            String half = out("tick 1") + out("screen");
            assertTrue(half.contains("\"Loading dungeon events\"") && half.contains("\"2 / 4\""));
            // The progress bar fill drawn at 2 of 4 steps.
            assertTrue(half.contains("fill at 103,124 size 110x10 #FF55AAFF"));
            host.send("tick 1");
            assertTrue(out("tick 1").contains("[screen] closed"));

            // Job 4: reload screen, then the list with names, previews or "?", wrapped descriptions, reset, cancel.
            assertTrue(out("/dungeon select").contains("[screen] Reloading Dungeons"));
            // Selecting runs a REFRESH reload, which has a single config step, so one tick
            // finishes it and the selection screen follows the finished packet.
            assertTrue(out("tick 1").contains("[screen] Choose a Dungeon"));
            String list = out("screen");
            assertTrue(list.contains("drew text \"Click a dungeon to choose it\""));
            assertTrue(list.contains("row 3 \"Test vault\""));
            assertTrue(list.contains("image \"evtenia_dungeoning:dungeon_preview/crypt\" at 43,54 size 48x48"));
            assertTrue(list.contains("image \"evtenia_dungeoning:dungeon_preview/mine\""));
            // Vault has no image file, so "?" is drawn where its preview would be.
            assertTrue(list.contains("drew text \"?\" at 64,214"));
            assertTrue(list.contains("\"A small test dungeon called Test\"") && list.contains("\"crypt.\""));
            // The player is not creative, so the one-minute reset cooldown shows in the label and
            // blocks the button.
            assertTrue(list.contains("#2 Button \"Reset in 1 min\" inactive") && list.contains("\"Cancel\" active"));
            assertTrue(out("click row 2").contains("[screen] Choose Test mine?"));
            String confirm = out("screen");
            assertTrue(confirm.contains("\"A small test dungeon called Test mine.\"")
                    && confirm.contains("\"Press confirm to choose this dungeon.\"") && confirm.contains("\"Confirm\""));
            assertTrue(out("click Cancel").contains("[screen] Choose a Dungeon"));
            host.send("click row 2");
            // Stick is put into the cache so that COMPASS after Confirm proves the server synced
            // on selection.
            ClientDungeonCache.update(new SyncPlayerDungeonDataPayload(false, 0L, 0L, 0L,
                    ResourceLocation.withDefaultNamespace("stick")));
            String chosen = out("click Confirm");
            assertTrue(chosen.contains("[chat] Selected dungeon: Test mine") && chosen.contains("[screen] closed"));
            assertEquals(COMPASS, ClientDungeonCache.returnButtonItem());
            host.send("/dungeon select");
            host.send("tick 1");
            // The chosen dungeon's row now has the current-dungeon background, the same colour
            // clientRules checks for its current row.
            assertTrue(out("screen").contains("drew fill at 39,110 size 348x66 #40305070"));
            host.send("esc");

            // Job 31: the key spins from the keying on and rests at 755 degrees (shown modulo 360) from 28 ticks.
            host.send("/dungeon placeportal");
            host.send("/dungeon givekey crypt");
            host.send("use 0 64 2");
            String spin = out("render 0 64 2");
            assertTrue(spin.contains("drew item evtenia_dungeoning:dungeon_key FIXED") && spin.contains("rotate 0.0;"));
            host.send("tick 14");
            assertTrue(out("render 0 64 2").contains("rotate z -59.4; rotate y 180.0; scale 0.395"));
            host.send("tick 14");
            assertTrue(out("render 0 64 2").contains("rotate z 35.0; rotate y 180.0; scale 0.380"));
            // A second portal 20 blocks away that was never keyed draws no key.
            host.send("tp 20.5 64 0.5");
            host.send("/dungeon placeportal");
            assertTrue(out("render 20 64 2").contains("drew nothing"));

            // Kai walks into crypt; a second instance (mine) stands empty.
            host.send("join Kai");
            host.send("as Kai tp 0 65 2");
            // 41 ticks is one more than the 40-tick teleport charge of the default config, so Kai
            // is inside crypt#0 by the check below.
            host.send("tick 41");
            ServerPlayer kai = host.player("Kai");
            assertNotNull(DungeonWorldManager.getInstanceById("crypt#0"));
            host.send("/dungeon generate mine");
            assertFalse(DungeonWorldManager.instancesForDungeon("mine").isEmpty());

            // Job 30: in the dungeon dimension the inventory has the return button, disabled during the cooldown.
            host.send("tp 0 64 0" + IN_DUNGEONS);
            assertTrue(out("screen inventory").contains("#1 ItemIconButton \"Return to spawn\" inactive tooltip \"Return in 1 min\""));
            host.send("esc");
            // 1200 ticks is the one-minute return cooldown at 20 ticks a second, after which the
            // button becomes active.
            host.send("tick 1200");
            assertTrue(out("screen inventory").contains("#1 ItemIconButton \"Return to spawn\" active tooltip \"Return to spawn\""));
            assertTrue(out("click #1").contains("Teleporting... stand still"));
            // The return is charged for 40 ticks while the player stands still before the
            // teleport.
            assertTrue(out("tick 40").contains("[chat] Returned to spawn"));
            assertFalse(out("screen inventory").contains("ItemIconButton"));
            host.send("esc");

            // Job 5: the first reset in survival resets all (Kai extracted, mine wiped), the next hits the cooldown.
            host.send("/dungeon select");
            host.send("tick 1");
            // With three dungeons, RESET_ALL runs config, extract, one wipe for each dungeon and
            // the event reset, one step per tick, before the selection screen reopens.
            String reset = out("click Reset");
            assertTrue(reset.contains("[actionbar] All dungeons are being reset") && reset.contains("[screen] Reloading Dungeons"));
            assertTrue(out("tick 7").contains("[screen] Choose a Dungeon"));
            assertTrue(DungeonWorldManager.instancesForDungeon("mine").isEmpty());
            // Kai is still inside, so crypt#0 is under the forced-extract countdown; its wipe step
            // skips it, and it only goes once the countdown ends.
            assertNotNull(DungeonWorldManager.getInstanceById("crypt#0"));
            assertTrue(out("screen").contains("#2 Button \"Reset in 1 min\" inactive"));
            // Sent straight to the server, bypassing the inactive button, so the server's own
            // cooldown check is what answers.
            PacketDistributor.sendToServer(ResetDungeonsPayload.INSTANCE);
            assertTrue(out("tick 1").contains("[actionbar] Dungeons can be reset again in 1 min"));
            assertTrue(out("tick 200").contains("[chat Kai] You have left the dungeon"));
            assertEquals(new BlockPos(0, 64, 1), kai.blockPosition());
            assertNull(DungeonWorldManager.getInstanceById("crypt#0"));
            // A creative player ignores the reset cooldown, so the button is active with the full
            // label.
            host.send("gamemode creative");
            host.send("/dungeon select");
            host.send("tick 1");
            assertTrue(out("screen").contains("#2 Button \"Reset All Dungeons\" active"));
        } finally {
            host.stop();
        }
    }

    @Test
    void clientRules() throws IOException {
        config();
        host = Host.start(gameDir);
        try {
            Minecraft mc = host.client();
            // Cooldown estimate between syncs: synced 1000 (last return 900, cooldown 200) moves on with the
            // player's ticks; a player past it, a creative player, or one outside the dungeon waits for nothing.
            ClientDungeonCache.update(new SyncPlayerDungeonDataPayload(true, 1000L, 900L, 200L, COMPASS));
            // Remaining is last return plus cooldown minus synced time: 900 + 200 - 1000 = 100; 30
            // more player ticks leave 70.
            assertEquals(100L, ClientDungeonCache.returnCooldownRemainingTicks());
            mc.player.tickCount += 30;
            assertEquals(70L, ClientDungeonCache.returnCooldownRemainingTicks());
            host.send("gamemode creative");
            assertEquals(0L, ClientDungeonCache.returnCooldownRemainingTicks());
            host.send("gamemode survival");
            mc.player.tickCount += 70;
            // 100 player ticks after the sync the cooldown is used up, so it reads 0.
            assertEquals(0L, ClientDungeonCache.returnCooldownRemainingTicks());
            ClientDungeonCache.update(new SyncPlayerDungeonDataPayload(false, 1000L, 900L, 200L, COMPASS));
            assertEquals(0L, ClientDungeonCache.returnCooldownRemainingTicks());
            // A sync lagging a move into the dungeon dimension still counts there.
            host.send("tp 0 64 0" + IN_DUNGEONS);
            // After the move into the dungeon dimension, a payload still flagged as outside counts
            // again, starting from its synced 100.
            ClientDungeonCache.update(new SyncPlayerDungeonDataPayload(false, 1000L, 900L, 200L, COMPASS));
            assertEquals(100L, ClientDungeonCache.returnCooldownRemainingTicks());
            // An item id that is not registered gives no return button.
            ClientDungeonCache.update(new SyncPlayerDungeonDataPayload(true, 1000L, 900L, 200L,
                    ResourceLocation.withDefaultNamespace("no_such_item")));
            assertFalse(out("screen inventory").contains("ItemIconButton"));

            // The reset label rounds the cooldown up to whole minutes; a creative player may always reset.
            assertEquals("Reset in 2 min", resetButton(1300L).getMessage().getString());
            assertEquals("Reset in 1 min", resetButton(1200L).getMessage().getString());
            assertEquals("Reset in 1 min", resetButton(1L).getMessage().getString());
            assertTrue(resetButton(0L).active);
            host.send("gamemode creative");
            assertTrue(resetButton(1300L).active);
            assertEquals("Reset All Dungeons", resetButton(1300L).getMessage().getString());

            // Row colours: click selection over hover over the current dungeon over the default.
            DungeonSelectionList list = (DungeonSelectionList) mc.screen.children().getFirst();
            // Entry 0 is dungeon "a"; entry 1 is "b", which the payload marks as the current
            // dungeon.
            DungeonSelectionList.DungeonEntry plain = list.children().get(0);
            DungeonSelectionList.DungeonEntry current = list.children().get(1);
            assertEquals(0x20000000, background(plain, false));
            assertEquals(0x40305070, background(current, false));
            assertEquals(0x60404040, background(current, true));
            // A click selection overrides hover and the current-dungeon colour.
            list.setSelected(current);
            assertEquals(0x90486B9A, background(current, true));

            // The preview cache remembers a missing file until the select screen opens again.
            assertEquals("?", preview().text());
            png("late.png");
            assertEquals("?", preview().text());
            ClientDungeonHandlers.openDungeonSelectScreen(payload(0L));
            assertEquals("image", preview().kind());

            // The finished payload closes only the reload screen; progress reopens it over another screen.
            mc.setScreen(new InventoryScreen(mc.player));
            ClientDungeonHandlers.handleReloadFinished(new DungeonReloadFinishedPayload(true, false));
            assertInstanceOf(InventoryScreen.class, mc.screen);
            // A total of 0 is kept as 1 step, and progress opens the reload screen over the
            // inventory.
            ClientDungeonHandlers.handleReloadProgress(new DungeonReloadProgressPayload(5, 0, "x", null));
            assertInstanceOf(DungeonReloadScreen.class, mc.screen);
            assertEquals(1, ClientDungeonReloadState.totalSteps());
            ClientDungeonHandlers.handleReloadFinished(new DungeonReloadFinishedPayload(true, false));
            assertNull(mc.screen);
        } finally {
            host.stop();
        }
    }

    /**
     * Two entries, with "b" as the current dungeon; "a" uses late.png and "b" has no image.
     */
    private static OpenDungeonSelectPayload payload(long resetCooldown) {
        return new OpenDungeonSelectPayload(List.of(new DungeonListEntry("a", "A", "First.", "late.png"),
                new DungeonListEntry("b", "B", "Second.", "")), "b", resetCooldown, COMPASS);
    }

    private Button resetButton(long resetCooldown) {
        ClientDungeonHandlers.openDungeonSelectScreen(payload(resetCooldown));
        // Index 1 of the fresh screen's children is the reset button; index 0 is the dungeon list.
        return (Button) host.client().screen.children().get(1);
    }

    private static int background(DungeonSelectionList.DungeonEntry row, boolean hovering) {
        GuiGraphics graphics = new GuiGraphics();
        // The mouse at -1,-1 stays off the row, so only the hovering argument decides hover, and
        // the first drawn element is the row background.
        row.render(graphics, 0, 40, 40, 348, 66, -1, -1, hovering, 0.0F);
        return graphics.drawn().getFirst().color();
    }

    private GuiGraphics.Drawn preview() {
        GuiGraphics graphics = new GuiGraphics();
        DungeonPreviewTextures.drawPreview(graphics, host.client(), "a", "late.png", 0, 0, 48);
        // The last drawn element is the preview itself: either the image or the "?" text.
        return graphics.drawn().getLast();
    }
}
