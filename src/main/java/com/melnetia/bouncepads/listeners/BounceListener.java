package com.melnetia.bouncepads.listeners;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.bounce.BounceBlock;
import com.melnetia.bouncepads.bounce.BounceManager;
import com.melnetia.bouncepads.managers.ConfigManager;
import com.melnetia.bouncepads.managers.DataManager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Listener for player movement and interactions.
 * Handles all bounce triggers and fall damage cancellation.
 */
public class BounceListener implements Listener {

    private final BouncePadsPlugin plugin;
    private final BounceManager bounceManager;
    private final DataManager dataManager;
    private final ConfigManager configManager;

    /**
     * Tracks the last bounce time for each player to prevent spam.
     */
    private final Map<UUID, Long> lastBounceTime;

    /**
     * Tracks the last block position for each player (for walk detection).
     */
    private final Map<UUID, String> lastBlockPosition;

    /**
     * Tracks players who were in the air (for fall/jump detection).
     */
    private final Set<UUID> wasInAir;

    /**
     * Tracks players who were on ground (for walk detection).
     */
    private final Map<UUID, Boolean> wasOnGround;

    /**
     * Tracks when player started standing on a bounce block.
     */
    private final Map<UUID, Long> standingOnBounceBlock;

    // Minimum time between bounces in milliseconds
    private static final long BOUNCE_DEBOUNCE = 300L;

    // Time standing on block before triggering stand bounce (ms)
    private static final long STAND_TRIGGER_DELAY = 500L;

    /**
     * Constructor for BounceListener.
     *
     * @param plugin the plugin instance
     */
    public BounceListener(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.bounceManager = plugin.getBounceManager();
        this.dataManager = plugin.getDataManager();
        this.configManager = plugin.getConfigManager();
        this.lastBounceTime = new ConcurrentHashMap<>();
        this.lastBlockPosition = new ConcurrentHashMap<>();
        this.wasInAir = ConcurrentHashMap.newKeySet();
        this.wasOnGround = new ConcurrentHashMap<>();
        this.standingOnBounceBlock = new ConcurrentHashMap<>();
    }

    /**
     * Handle player movement for walk, stand, fall, and jump detection.
     *
     * @param event the player move event
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();

        if (to == null) return;

        UUID uuid = player.getUniqueId();

        // Skip if player is flying or gliding
        if (player.isFlying() || player.isGliding()) return;

        boolean onGround = isPlayerOnGround(player);
        // Unseen players default to on-ground. With no recorded position yet, their first grounded
        // move cannot count as WALK.
        boolean previouslyOnGround = wasOnGround.getOrDefault(uuid, true);
        boolean previouslyInAir = wasInAir.contains(uuid);

        // Update air/ground state
        if (!onGround) {
            wasInAir.add(uuid);
            wasOnGround.put(uuid, false);
            // Leaving the ground resets the stand timer. lastBlockPosition is not updated in the
            // air, so it keeps the take-off block for JUMP detection.
            standingOnBounceBlock.remove(uuid);
            return;
        }

        wasOnGround.put(uuid, true);

        // Check debounce
        long now = System.currentTimeMillis();
        Long lastTime = lastBounceTime.get(uuid);
        // A landing within 300 ms of the last bounce is dropped. wasInAir is still cleared so that
        // landing is not later counted as FALL or JUMP.
        if (lastTime != null && (now - lastTime) < BOUNCE_DEBOUNCE) {
            wasInAir.remove(uuid);
            return;
        }

        // Get block player is standing on
        Block standingOn = getBlockStandingOn(player);
        if (standingOn == null) {
            wasInAir.remove(uuid);
            // The position off the pad is recorded so that the next step onto a pad compares
            // against it and reads as WALK.
            lastBlockPosition.put(uuid, getBlockKey(player.getLocation()));
            standingOnBounceBlock.remove(uuid);
            return;
        }

        // Check if it's a bounce block
        BounceBlock bounceBlock = bounceManager.checkDirectBounce(player, standingOn);
        if (bounceBlock == null) {
            wasInAir.remove(uuid);
            lastBlockPosition.put(uuid, getBlockKey(player.getLocation()));
            standingOnBounceBlock.remove(uuid);
            return;
        }

        // Determine trigger type
        TriggerType trigger = determineTrigger(player, uuid, previouslyInAir, previouslyOnGround, now);

        boolean shouldBounce = false;
        switch (trigger) {
            case FALL:
                shouldBounce = bounceBlock.isTriggerOnFall();
                if (shouldBounce) plugin.debug("Trigger: FALL for %s", player.getName());
                break;
            case WALK:
                shouldBounce = bounceBlock.isTriggerOnWalk();
                if (shouldBounce) plugin.debug("Trigger: WALK for %s", player.getName());
                break;
            case STAND:
                shouldBounce = bounceBlock.isTriggerOnStand();
                if (shouldBounce) plugin.debug("Trigger: STAND for %s", player.getName());
                break;
            case JUMP:
                shouldBounce = bounceBlock.isTriggerOnJump();
                if (shouldBounce) plugin.debug("Trigger: JUMP for %s", player.getName());
                break;
            case NONE:
            default:
                shouldBounce = false;
                break;
        }

        if (shouldBounce) {
            // The timestamp is set before the bounce runs so the debounce already applies to
            // events the bounce itself causes.
            lastBounceTime.put(uuid, now);
            standingOnBounceBlock.remove(uuid);
            bounceManager.executeBounce(player, bounceBlock, null);
        } else if (bounceBlock.isTriggerOnStand()) {
            // Track standing time for stand trigger
            if (!standingOnBounceBlock.containsKey(uuid)) {
                standingOnBounceBlock.put(uuid, now);
            }
        }

        // Update state
        wasInAir.remove(uuid);
        // Recorded after the decision so the next tick compares against this tick's block.
        lastBlockPosition.put(uuid, getBlockKey(player.getLocation()));
    }

    /**
     * Handle pressure plate interaction.
     *
     * @param event the player interact event
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPressurePlate(PlayerInteractEvent event) {
        // Only handle physical interactions (pressure plates)
        if (event.getAction() != Action.PHYSICAL) return;

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;

        // Check if it's a pressure plate
        if (!BounceManager.isPressurePlate(clickedBlock.getType())) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Check debounce
        long now = System.currentTimeMillis();
        Long lastTime = lastBounceTime.get(uuid);
        // Shares lastBounceTime with the move handler, so a plate and a pad cannot both fire
        // within 300 ms.
        if (lastTime != null && (now - lastTime) < BOUNCE_DEBOUNCE) {
            return;
        }

        // Check if it's a bounce block attached to this pressure plate
        BounceBlock bounceBlock = bounceManager.checkPressurePlateBounce(player, clickedBlock);
        if (bounceBlock == null) return;

        lastBounceTime.put(uuid, now);

        // Execute bounce on the attached block
        bounceManager.executeBounce(player, bounceBlock, clickedBlock.getType());
    }

    /**
     * Handle fall damage cancellation.
     *
     * @param event the entity damage event
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();

        // Check if player has fall damage protection
        if (bounceManager.hasFallDamageProtection(player)) {
            event.setCancelled(true);
            bounceManager.removeFallDamageProtection(player);
            plugin.debug("Cancelled fall damage for %s", player.getName());
            return;
        }

        // Check if player has bypass permission
        if (player.hasPermission("bouncepad.bypass.falldamage")) {
            // Reached only without bounce protection. Holders of this permission take no fall
            // damage at all.
            event.setCancelled(true);
        }
    }

    // Enum for trigger types
    private enum TriggerType {
        FALL, WALK, STAND, JUMP, NONE
    }

    /**
     * Determine the trigger type based on player state.
     */
    private TriggerType determineTrigger(Player player, UUID uuid, boolean wasInAir, boolean wasOnGround, long now) {
        // Check if player just landed (was in air)
        if (wasInAir) {
            // A landing with Y velocity of 0.1 or below counts as JUMP if it ends on the same
            // block key the player took off from; any other landing counts as FALL.
            if (player.getVelocity().getY() <= 0.1) {
                // Landing on the same block it left counts as a jump
                String currentPos = getBlockKey(player.getLocation());
                String previousPos = lastBlockPosition.get(uuid);
                if (previousPos != null && previousPos.equals(currentPos)) {
                    return TriggerType.JUMP;
                }
                return TriggerType.FALL;
            }

            return TriggerType.FALL;
        }

        String currentPos = getBlockKey(player.getLocation());
        String previousPos = lastBlockPosition.get(uuid);

        // If position changed while on ground, it's a walk
        if (previousPos != null && !previousPos.equals(currentPos) && wasOnGround) {
            return TriggerType.WALK;
        }

        // Check for standing
        Long standStart = standingOnBounceBlock.get(uuid);
        if (standStart != null && (now - standStart) >= STAND_TRIGGER_DELAY) {
            // Reset for next stand bounce
            standingOnBounceBlock.put(uuid, now);
            return TriggerType.STAND;
        }

        return TriggerType.NONE;
    }

    /**
     * Generate a unique key for block position.
     */
    private String getBlockKey(Location loc) {
        // The world name keeps equal coordinates in different worlds distinct. For example,
        // "10:64:-3:world", with each coordinate floored to its block.
        return loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ() + ":" + loc.getWorld().getName();
    }

    /**
     * Check if player is on ground.
     *
     * @param player the player
     * @return true if on ground
     */
    private boolean isPlayerOnGround(Player player) {
        // Use Bukkit's built-in method first
        if (player.isOnGround()) {
            return true;
        }

        // Fallback: check block under player
        Location loc = player.getLocation();

        // Check 0.3 below feet for solid blocks
        if (loc.clone().subtract(0, 0.3, 0).getBlock().getType().isSolid()) {
            return true;
        }

        // Check 0.1 below feet for solid blocks
        if (loc.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid()) {
            return true;
        }

        return false;
    }

    /**
     * Get the block the player is standing on.
     * Checks multiple levels to handle all ground types.
     *
     * @param player the player
     * @return the block, or null if not on ground
     */
    private Block getBlockStandingOn(Player player) {
        Location loc = player.getLocation();

        // Check 1: Standard block under feet
        Block below = loc.getBlock().getRelative(BlockFace.DOWN);
        if (isBounceCandidate(below)) {
            return below;
        }

        // Check 2: Slightly below feet (for slabs)
        Block atFeet = loc.clone().subtract(0, 0.1, 0).getBlock();
        if (isBounceCandidate(atFeet)) {
            return atFeet;
        }

        // Check 3: Lower level check (for certain slabs)
        Block lowerCheck = loc.clone().subtract(0, 0.3, 0).getBlock();
        if (isBounceCandidate(lowerCheck)) {
            return lowerCheck;
        }

        // Check 4: Block directly beneath player on Y axis
        Block yMinus1 = new Location(loc.getWorld(), loc.getX(), loc.getY() - 1, loc.getZ()).getBlock();
        if (isBounceCandidate(yMinus1)) {
            return yMinus1;
        }

        // Check 5: Cardinal directions for edge cases
        double fracX = loc.getX() - loc.getBlockX();
        double fracZ = loc.getZ() - loc.getBlockZ();

        if (fracX < 0.3) {
            Block west = below.getRelative(BlockFace.WEST);
            if (isBounceCandidate(west)) return west;
        }
        if (fracX > 0.7) {
            Block east = below.getRelative(BlockFace.EAST);
            if (isBounceCandidate(east)) return east;
        }
        if (fracZ < 0.3) {
            Block north = below.getRelative(BlockFace.NORTH);
            if (isBounceCandidate(north)) return north;
        }
        if (fracZ > 0.7) {
            Block south = below.getRelative(BlockFace.SOUTH);
            if (isBounceCandidate(south)) return south;
        }

        return null;
    }

    /**
     * Check if a block is a potential bounce candidate.
     *
     * @param block the block to check
     * @return true if it might be a bounce block
     */
    private boolean isBounceCandidate(Block block) {
        // Non-solid blocks never count, even when their material is configured.
        if (block == null || !block.getType().isSolid()) {
            return false;
        }
        // Quick check if the material is configured
        return dataManager.hasBlock(block.getType());
    }

    /**
     * Clear player data (for when player leaves).
     *
     * @param uuid the player UUID
     */
    public void cleanup(UUID uuid) {
        // Per-player entries remain in these maps until this is called.
        lastBounceTime.remove(uuid);
        lastBlockPosition.remove(uuid);
        wasInAir.remove(uuid);
        wasOnGround.remove(uuid);
        standingOnBounceBlock.remove(uuid);
    }
}
