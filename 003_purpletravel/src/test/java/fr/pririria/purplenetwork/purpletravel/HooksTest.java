/*
 * Checks PurpleTravel against an economy, LuckPerms and PlaceholderAPI, each driven by host
 * directives: eco sets or prints a balance, lp builds groups and parents, and papi resolves
 * placeholders for a player. Every test runs a fresh TravelServer in its own temp directory.
 */
package fr.pririria.purplenetwork.purpletravel;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Vault economy, LuckPerms and PlaceholderAPI jobs, with the stand-in host's economy, LuckPerms
 * and PlaceholderAPI plug-ins set up by its eco, lp and papi directives.
 */
class HooksTest {

    @TempDir
    Path dir;

    @Test
    void c11EconomyChargesCostsRefusesAndSellsHomeSlots() throws Exception {
        // Traced: the balance starts at 150, and home a uses the one free slot. Home b buys a slot
        // for 100, leaving 50, and home c is refused at 50. /home a then costs 5, leaving 45, and
        // at a balance of 4 the next /home is refused.
        String config = "teleport:\n  warmup_time: 0\nhomes:\n  free_home_slots: 1\neconomy:\n  enabled: true\n"
                + "  costs:\n    additional_home_slot: 100.0\n    home_teleport: 5.0\n";
        try (TravelServer s = new TravelServer(dir, config)) {
            s.join("Alice");
            s.run("eco Alice 150", "[eco] Alice $150.00");
            s.run("chat Alice /sethome a", "Home a set.");
            s.run("chat Alice /sethome b", "You bought an extra home slot for $100.00.");
            s.expect("Home b set.");
            s.run("chat Alice /sethome c", "You need $100.00 to do that.");
            s.run("chat Alice /home a", "You paid $5.00.");
            s.expect("[Alice] [teleported] world");
            s.run("eco Alice", "[eco] Alice $45.00");
            s.run("eco Alice 4", "[eco] Alice $4.00");
            s.run("chat Alice /home a", "You need $5.00 to do that.");
            // Two homes exist and one slot was bought; the free slot is not part of the bought
            // count.
            s.run("papi Alice %purpletravel_homes_total% %purpletravel_home_slots%", "[papi] 2 1");
        }
    }

    @Test
    void c12WarmupAndCooldownComeFromTheHighestWeightGroup() throws Exception {
        try (TravelServer s = new TravelServer(dir, "teleport:\n  warmup_time: 7\n")) {
            s.join("Alice");
            // vip outweighs staff, so its warmup of 2 and back cooldown of 60 apply even though
            // staff grants 0 for both. The parents are added staff first, so order of adding does
            // not pick the group.
            s.host.input("lp group vip weight 10");
            s.host.input("lp group vip perm purpletravel.teleport_warmup.2 true");
            s.host.input("lp group vip perm purpletravel.cooldown.back_command.60 true");
            s.host.input("lp group staff weight 5");
            s.host.input("lp group staff perm purpletravel.teleport_warmup.0 true");
            s.host.input("lp group staff perm purpletravel.cooldown.back_command.0 true");
            s.host.input("lp user Alice parent add staff");
            s.host.input("lp user Alice parent add vip");
            s.run("chat Alice /sethome a", "Home a set.");
            s.host.input("move Alice 40 0 40");
            s.run("chat Alice /home a", "Teleporting in 2 s");
            s.expect("[Alice] [teleported] world 0.5");
            s.run("chat Alice /back", "Teleporting in 2 s");
            s.expect("[Alice] [teleported] world 40");
            // The second /back falls inside vip's back cooldown of 60.
            s.run("chat Alice /back", "Please wait");
        }
    }

    @Test
    void c13PlaceholdersResolveForAPlayer() throws Exception {
        try (TravelServer s = new TravelServer(dir, "teleport:\n  warmup_time: 0\n")) {
            s.join("Alice");
            s.run("chat Alice /sethome a", "Home a set.");
            s.run("chat Alice /tpignore", "You now ignore teleport requests.");
            // The unknown placeholder is left as typed; the max of 10 comes without any homes
            // setting in the config.
            s.run("papi Alice %purpletravel_homes%/%purpletravel_max_homes% %purpletravel_ignoring_requests% %purpletravel_nope%",
                    "[papi] 1/10 true %purpletravel_nope%");
            // Bob never joined, so the homes placeholder resolves to an empty string.
            s.run("papi Bob [%purpletravel_homes%]", "[papi] []");
        }
    }
}
