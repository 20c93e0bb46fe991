/*
 * Lets a player who has signed in with a password register an Ed25519 public key for a device, and
 * later sign in without the password by signing a nonce the server sends. Keys are kept in a
 * properties file, loaded when the server starts and rewritten in full after each change; a load
 * error turns the feature off until the next start. After login, a player with a stored key gets a
 * challenge, sent either on the client's "ready" frame or by the tick loop. The "proof" frame is
 * checked against the stored key, then the current password fingerprint is checked before the
 * player is authenticated. Database lookups finish on another thread, and their results are handed
 * back with server.execute.
 */
package pl.galbelor.trust;

import com.marcp.directauth.DirectAuth;
import com.marcp.directauth.auth.LoginManager;
import com.marcp.directauth.data.DatabaseManager;
import com.marcp.directauth.events.PlayerRestrictionHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * A single instance, stored in Holder, receives both event-bus callbacks and network frames
 * through onFrame.
 */
public final class SayaTrustServer {
	/**
	 * THIRTY_DAYS is 2,592,000,000 ms, and every enrolment or successful proof sets the key's
	 * expiry that far ahead. CHALLENGE_MS gives a nonce 20 seconds. MAX_KEYS limits how many
	 * unexpired keys a player may enrol.
	 */
	private static final long THIRTY_DAYS = 30L * 24 * 60 * 60 * 1000; private static final long CHALLENGE_MS = 20_000; private static final int MAX_KEYS = 5; private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Trusted holds the Base64 X.509 public key, its expiry and last use in epoch ms, and the
	 * password fingerprint taken at enrolment. Pending ties a nonce to the connection object it
	 * was sent on, so the nonce is void after a reconnect. DeferredJoin holds a tick window for
	 * sending a challenge.
	 */
	private record Trusted(String publicKey, long until, long lastUsed, String credentialFingerprint) {} private record Pending(String nonce, long until, Object connection) {} private record DeferredJoin(Object connection, int dueTick, int deadlineTick) {}
	/**
	 * keys are stored under "playerUUID.deviceUUID". recentPasswordCommands holds, per player, a
	 * deadline 120 s after a login or register command; enroll requires that deadline.
	 * storageUsable is false after a failed load, and that stops proofs, enrolments, revocations
	 * and writes.
	 */
	private final Map<String, Trusted> keys = new HashMap<>(); private final Map<UUID, Pending> pending = new HashMap<>(); private final Map<UUID, DeferredJoin> awaitingReady = new HashMap<>(); private final Map<UUID, Long> recentPasswordCommands = new HashMap<>(); private Path storage; private boolean storageUsable = true;
	/**
	 * Must run before any frame arrives, because onFrame reads Holder.INSTANCE.
	 */
	static void setup() { Holder.INSTANCE = new SayaTrustServer(); NeoForge.EVENT_BUS.register(Holder.INSTANCE); }

	@SubscribeEvent public void serverStarted(ServerStartedEvent event) {
		// The file is <world>/serverconfig/sayatrust-devices.properties.
		storage = event.getServer().getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve("sayatrust-devices.properties");
		// Resetting every map and the storage flag lets a later server start in the same process
		// begin from a clean state.
		keys.clear(); pending.clear(); awaitingReady.clear(); recentPasswordCommands.clear(); storageUsable = true;
		// Each value has the form "publicKey|until|lastUsed|fingerprint". The -1 limit in split
		// keeps trailing empty fields, so the part count reflects them. One malformed id, field or
		// number rejects the whole file. Expired records are skipped, so the next save drops them.
		try { if (Files.exists(storage) && !Files.isRegularFile(storage)) throw new IllegalStateException("Trusted-device storage is not a regular file"); if (Files.isRegularFile(storage)) { Properties properties = new Properties(); try (InputStream stream = Files.newInputStream(storage)) { properties.load(stream); } for (String id : properties.stringPropertyNames()) { String[] part = properties.getProperty(id).split("\\|", -1); if (part.length != 4 || !id.matches("[0-9a-f-]{36}\\.[0-9a-f-]{36}") || !CredentialBinding.validFingerprint(part[3]) || !validPublicKey(part[0])) throw new IllegalStateException("Invalid trusted-device record; refusing writes"); long until = Long.parseLong(part[1]); long lastUsed = Long.parseLong(part[2]); if (until > System.currentTimeMillis()) keys.put(id, new Trusted(part[0], until, lastUsed, part[3])); } } System.out.println("[SayaTrust] Loaded " + keys.size() + " trusted keys."); } catch (Exception ex) { storageUsable = false; keys.clear(); System.err.println("[SayaTrust] Trusted devices disabled: storage requires repair: " + ex.getClass().getSimpleName()); }
	}
	/**
	 * Keys stay in memory. Only per-session state is cleared, and the next start reloads the keys
	 * from disk anyway.
	 */
	@SubscribeEvent public void serverStopped(ServerStoppedEvent event) { pending.clear(); awaitingReady.clear(); recentPasswordCommands.clear(); }
	/**
	 * Only commands from unauthenticated players count. The name is the first word with a leading
	 * slash removed, in lower case, so "/Login pw" gives "login". The window opens whether or not
	 * the password turns out to be correct.
	 */
	@SubscribeEvent public void passwordCommand(CommandEvent event) { CommandSourceStack source = event.getParseResults().getContext().getSource(); if (source == null || !(source.getEntity() instanceof ServerPlayer player)) return; var auth = DirectAuth.getLoginManager(); if (auth == null || auth.isAuthenticated(player)) return; String command = event.getParseResults().getReader().getString(); int space = command.indexOf(' '); String name = (space < 0 ? command : command.substring(0, space)).replaceFirst("^/", "").toLowerCase(Locale.ROOT); if (name.equals("login") || name.equals("l") || name.equals("register") || name.equals("reg")) recentPasswordCommands.put(player.getUUID(), System.currentTimeMillis() + 120_000); }

	/**
	 * Players with no unexpired key, or with storage disabled, get no deferred challenge. For a
	 * join at tick 1000, the challenge is sent no earlier than tick 1060 and is abandoned after
	 * tick 1400.
	 */
	@SubscribeEvent public void joined(PlayerEvent.PlayerLoggedInEvent event) { if (!(event.getEntity() instanceof ServerPlayer player)) return; if (!storageUsable || !hasTrustedDevice(player.getUUID())) return; var server = player.getServer(); if (server == null) return; int now = server.getTickCount(); awaitingReady.put(player.getUUID(), new DeferredJoin(player.connection, now + 60, now + 400)); }

	/**
	 * An entry is dropped if the player is gone, has reconnected, is disconnected, is past the
	 * deadline or is already authenticated. Otherwise it stays until issueChallenge returns true,
	 * so a client without the channel is retried every tick until the deadline.
	 */
	@SubscribeEvent public void serverTick(ServerTickEvent.Post event) { if (awaitingReady.isEmpty()) return; MinecraftServer server = event.getServer(); var auth = DirectAuth.getLoginManager(); if (auth == null) return; int now = server.getTickCount(); var iterator = awaitingReady.entrySet().iterator(); while (iterator.hasNext()) { Map.Entry<UUID, DeferredJoin> entry = iterator.next(); DeferredJoin join = entry.getValue(); if (now < join.dueTick) continue; ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey()); if (player == null || player.connection != join.connection || !player.connection.getConnection().isConnected() || now > join.deadlineTick || auth.isAuthenticated(player)) { iterator.remove(); continue; } if (issueChallenge(player, auth)) iterator.remove(); } }

	/**
	 * Returns true when a challenge is outstanding or has just been sent, and false when none
	 * should or can be sent. An existing pending nonce is not replaced, so repeated "ready" frames
	 * keep the same nonce. The nonce is 32 random bytes as unpadded URL-safe Base64, which is 43
	 * characters.
	 */
	private boolean issueChallenge(ServerPlayer player, LoginManager auth) { if (!storageUsable || auth.isAuthenticated(player) || !hasTrustedDevice(player.getUUID())) return false; if (pending.containsKey(player.getUUID())) return true; if (!NetworkRegistry.hasChannel(player.connection.getConnection(), ConnectionProtocol.PLAY, TrustFrame.TYPE.id())) return false; byte[] nonceBytes = new byte[32]; RANDOM.nextBytes(nonceBytes); String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes); pending.put(player.getUUID(), new Pending(nonce, System.currentTimeMillis() + CHALLENGE_MS, player.connection)); PacketDistributor.sendToPlayer(player, new TrustFrame("challenge", "", nonce)); return true; }
	/**
	 * Scans every key. The "uuid." prefix limits matches to this player's devices.
	 */
	private boolean hasTrustedDevice(UUID playerId) { String prefix = playerId + "."; long now = System.currentTimeMillis(); return keys.entrySet().stream().anyMatch(entry -> entry.getKey().startsWith(prefix) && entry.getValue().until() > now); }
	/**
	 * Stored keys survive logout; only session state is dropped.
	 */
	@SubscribeEvent public void left(PlayerEvent.PlayerLoggedOutEvent event) { UUID id = event.getEntity().getUUID(); awaitingReady.remove(id); pending.remove(id); recentPasswordCommands.remove(id); }

	/**
	 * Holds the instance that setup creates.
	 */
	private static final class Holder { private static SayaTrustServer INSTANCE; }
	/**
	 * Sends a received frame to the instance; setup must have run first.
	 */
	static void onFrame(ServerPlayer player, TrustFrame frame) { Holder.INSTANCE.handle(player, frame); }

	/**
	 * All actions are skipped while no LoginManager exists, and unknown kinds are ignored. For
	 * "ready", a challenge that is outstanding or newly sent also ends the tick-loop retry.
	 */
	private void handle(ServerPlayer player, TrustFrame frame) { var auth = DirectAuth.getLoginManager(); if (auth == null) return; switch (frame.kind()) { case "ready" -> { if (issueChallenge(player, auth)) awaitingReady.remove(player.getUUID()); } case "proof" -> tryProof(player, auth, frame); case "enroll" -> enroll(player, auth, frame); case "revoke" -> revoke(player, auth, frame, false); case "revoke-all" -> revoke(player, auth, frame, true); default -> { } } }
	/**
	 * The pending challenge is removed first, so every nonce allows exactly one attempt, even a
	 * failed one. An Ed25519 signature is always 64 bytes. The database answer arrives on another
	 * thread. The callback therefore runs on the server thread and re-checks the connection,
	 * authentication and expiry, because any of them may have changed. The key is accepted only if
	 * the password fingerprint recorded at enrolment still matches, so a password change
	 * invalidates it. A mismatch removes every key of that player that does not match. If
	 * teleporting or releasing throws, authentication is undone. A renewal that cannot be saved is
	 * rolled back and reported as "no-renewal". A key sign-in closes the password window, which a
	 * failed password command may have opened.
	 */
	private void tryProof(ServerPlayer player, LoginManager auth, TrustFrame frame) { Pending challenge = pending.remove(player.getUUID()); if (!storageUsable || challenge == null || challenge.until() < System.currentTimeMillis() || challenge.connection() != player.connection || auth.isAuthenticated(player) || !validDevice(frame.device())) return; String id = key(player.getUUID(), frame.device()); Trusted trusted = keys.get(id); if (trusted == null || trusted.until() <= System.currentTimeMillis()) return; try { byte[] signature = Base64.getDecoder().decode(frame.data()); if (signature.length != 64) return; Signature verifier = Signature.getInstance("Ed25519"); verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(trusted.publicKey())))); verifier.update(proofMessage(player.getUUID(), challenge.nonce()).getBytes(StandardCharsets.UTF_8)); if (!verifier.verify(signature)) return; } catch (Exception ignored) { return; } DatabaseManager db = DirectAuth.getDatabase(); var server = player.getServer(); if (db == null || server == null) return; UUID playerId = player.getUUID(); db.getUserAsync(player.getGameProfile().getName()).orTimeout(7, TimeUnit.SECONDS).whenComplete((user, error) -> server.execute(() -> { if (auth != DirectAuth.getLoginManager() || auth.isAuthenticated(player) || challenge.connection() != player.connection || !player.connection.getConnection().isConnected() || challenge.until() < System.currentTimeMillis()) return; if (error != null) { PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "database", "")); return; } String credential = user == null ? null : CredentialBinding.fingerprint(user.getPasswordHash()); Trusted current = keys.get(id); if (credential == null || current == null || current.until() < System.currentTimeMillis() || !CredentialBinding.matches(current.credentialFingerprint(), credential)) { revokeOutdatedKeys(playerId, credential); PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "credentials-changed", "")); return; } recentPasswordCommands.remove(playerId); auth.recordLoginResult(player, true); auth.setAuthenticated(player, true); try { if (!DirectAuth.getPositionManager().restorePosition(player)) { var transition = player.findRespawnPositionAndUseSpawnBlock(false, DimensionTransition.DO_NOTHING); var pos = transition.pos(); player.teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, transition.yRot(), transition.xRot()); } PlayerRestrictionHandler.release(player); } catch (RuntimeException ex) { auth.setAuthenticated(player, false); return; } long now = System.currentTimeMillis(); Trusted rolled = new Trusted(current.publicKey(), now + THIRTY_DAYS, now, current.credentialFingerprint()); Trusted previous = keys.put(id, rolled); boolean saved = save(); if (!saved) keys.put(id, previous); PacketDistributor.sendToPlayer(player, new TrustFrame("ok", "signed-in", saved ? "30" : "no-renewal")); })); }

	/**
	 * A null credential (user not found or no fingerprint) removes all of the player's keys. If
	 * saving fails, the snapshot is restored so memory matches the file.
	 */
	private void revokeOutdatedKeys(UUID playerId, String credential) { String prefix = playerId + "."; HashMap<String, Trusted> previous = new HashMap<>(keys); keys.entrySet().removeIf(item -> item.getKey().startsWith(prefix) && (credential == null || !CredentialBinding.matches(item.getValue().credentialFingerprint(), credential))); if (!save()) { keys.clear(); keys.putAll(previous); } }
	/**
	 * The player must be authenticated with an open password window, and this is checked again
	 * after the database answers; a successful enrolment closes the window. Re-enrolling an
	 * existing device id replaces it without counting against the limit: with five unexpired keys,
	 * a new device gets "device-limit", but one of the five can still be re-enrolled. A failed
	 * save restores the previous entry.
	 */
	private void enroll(ServerPlayer player, LoginManager auth, TrustFrame frame) { if (!storageUsable) { PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "storage", "")); return; } if (!auth.isAuthenticated(player) || !validDevice(frame.device()) || !validPublicKey(frame.data())) return; Long passwordUntil = recentPasswordCommands.get(player.getUUID()); if (passwordUntil == null || passwordUntil < System.currentTimeMillis()) { PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "manual-login-required", "")); return; } DatabaseManager db = DirectAuth.getDatabase(); var server = player.getServer(); if (db == null || server == null) return; UUID playerId = player.getUUID(); String name = player.getGameProfile().getName(); var connection = player.connection; db.getUserAsync(name).orTimeout(7, TimeUnit.SECONDS).whenComplete((user, error) -> server.execute(() -> { if (error != null || user == null) { PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "database", "")); return; } if (auth != DirectAuth.getLoginManager() || !auth.isAuthenticated(player) || connection != player.connection || !player.connection.getConnection().isConnected()) return; Long currentPasswordUntil = recentPasswordCommands.get(playerId); if (currentPasswordUntil == null || currentPasswordUntil < System.currentTimeMillis()) return; String credential = CredentialBinding.fingerprint(user.getPasswordHash()); if (credential == null) return; String id = key(playerId, frame.device()); long active = keys.keySet().stream().filter(key -> key.startsWith(playerId + ".")).filter(key -> keys.get(key).until() > System.currentTimeMillis()).count(); if (!keys.containsKey(id) && active >= MAX_KEYS) { PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "device-limit", String.valueOf(MAX_KEYS))); return; } long now = System.currentTimeMillis(); Trusted previous = keys.put(id, new Trusted(frame.data(), now + THIRTY_DAYS, now, credential)); if (!save()) { if (previous == null) keys.remove(id); else keys.put(id, previous); PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "storage", "")); return; } recentPasswordCommands.remove(playerId); PacketDistributor.sendToPlayer(player, new TrustFrame("ok", "enrolled", "30")); })); }
	/**
	 * An unauthenticated sender gets no reply, and neither does an invalid device id on a single
	 * revoke. "revoke-all" removes every key with the player's prefix. After a successful save,
	 * any pending challenge is dropped, so an outstanding nonce cannot be answered.
	 */
	private void revoke(ServerPlayer player, LoginManager auth, TrustFrame frame, boolean all) { if (!auth.isAuthenticated(player)) return; if (!storageUsable) { PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "storage", "")); return; } HashMap<String, Trusted> previous = new HashMap<>(keys); if (all) { String prefix = player.getUUID() + "."; keys.keySet().removeIf(item -> item.startsWith(prefix)); } else if (validDevice(frame.device())) keys.remove(key(player.getUUID(), frame.device())); else return; if (!save()) { keys.clear(); keys.putAll(previous); PacketDistributor.sendToPlayer(player, new TrustFrame("fail", "storage", "")); return; } pending.remove(player.getUUID()); PacketDistributor.sendToPlayer(player, new TrustFrame("ok", "revoked", "")); }
	/**
	 * Writes only unexpired keys, first to a ".tmp" sibling, then moves that file over the target,
	 * atomically where supported. Before the first server start, storage is null and this returns
	 * false. A false result makes each caller roll back its in-memory change; storageUsable itself
	 * is not changed here.
	 */
	private boolean save() { if (storage == null || !storageUsable) return false; try { Files.createDirectories(storage.getParent()); Properties properties = new Properties(); keys.forEach((id, key) -> { if (key.until() > System.currentTimeMillis()) properties.setProperty(id, key.publicKey() + "|" + key.until() + "|" + key.lastUsed() + "|" + key.credentialFingerprint()); }); Path temporary = storage.resolveSibling(storage.getFileName() + ".tmp"); try (OutputStream stream = Files.newOutputStream(temporary)) { properties.store(stream, "SayaTrust public keys only; no passwords or private keys"); } try { Files.move(temporary, storage, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException ex) { Files.move(temporary, storage, StandardCopyOption.REPLACE_EXISTING); } return true; } catch (Exception ex) { System.err.println("[SayaTrust] Device storage unavailable: " + ex.getMessage()); return false; } }
	/**
	 * proofMessage builds the exact bytes the client must sign, "sayatrust:v1:<player
	 * uuid>:<nonce>", in UTF-8. key builds the id format that the load regex accepts.
	 */
	static String proofMessage(UUID playerId, String nonce) { return "sayatrust:v1:" + playerId + ":" + nonce; } private static String key(UUID playerId, String device) { return playerId + "." + device; }
	/**
	 * Only the canonical lowercase form passes. "1-1-1-1-1" parses, but prints back as
	 * "00000001-0001-0001-0001-000000000001" and is rejected.
	 */
	private static boolean validDevice(String device) { if (device == null) return false; try { return UUID.fromString(device).toString().equals(device); } catch (IllegalArgumentException ignored) { return false; } }
	/**
	 * Limiting the text to 128 characters before decoding bounds the work. An X.509-encoded
	 * Ed25519 public key is 44 bytes (60 Base64 characters), which falls inside the 40–60 byte
	 * range; the key must also parse.
	 */
	private static boolean validPublicKey(String encoded) { if (encoded == null || encoded.length() > 128) return false; try { byte[] key = Base64.getDecoder().decode(encoded); return key.length >= 40 && key.length <= 60 && KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key)) != null; } catch (Exception ignored) { return false; } }
}
