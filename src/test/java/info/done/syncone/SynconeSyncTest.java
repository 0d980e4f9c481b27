/*
 * Runs Syncone jobs against a StandInServer that setUp starts on port 18089, with its data in
 * target/standin-test, and that tearDown stops. Each test logs in the demo user and waits for the
 * sync the login starts. It then checks the local tables and the server's own files, which
 * serverFile locates. DidUpdate events posted on the default EventBus land in lastUpdate. The
 * static syncAndWait and awaitSync, shared with SynconeRulesTest, wait on Syncone.SYNC_EXECUTOR
 * rather than on a callback.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;



import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.standin.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static info.done.nios4.StandInTestSupport.loginDemo;
import static info.done.nios4.StandInTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs of the data library with the stand-in sync server: arrival, round trip, files. */
@RunWith(RobolectricTestRunner.class)
public class SynconeSyncTest {
	/**
	 * Not final: the file test stops this server and starts a new one in its place, and tearDown
	 * stops whichever is current.
	 */
	private StandInServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	private SynconeEvents.DidUpdate lastUpdate;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(18089, new File("target/standin-test"));
		EventBus.getDefault().register(this);
	}

	@After
	public void tearDown() {
		// EventBus.getDefault() is shared by the whole process, so without this a finished test
		// object would stay subscribed.
		EventBus.getDefault().unregister(this);
		server.stop();
	}

	@Subscribe
	public void onDidUpdate(SynconeEvents.DidUpdate event) {
		lastUpdate = event;
	}

	static void syncAndWait(Syncone syncone) throws Exception {
		syncone.sync();
		awaitSync();
	}

	/** Waits for the syncs started so far. */
	static void awaitSync() throws Exception {
		// get() blocks until the empty task has run, which comes after the queued syncs only if
		// SYNC_EXECUTOR runs its tasks one at a time, in order.
		Syncone.SYNC_EXECUTOR.submit(() -> { }).get();
	}

	private File serverFile(String path) {
		return new File(server.dataDir, "sync/demo_cloud/" + path);
	}

	@Test
	public void cloudDatabaseArrivesBySync() throws Exception {
		// Made current with no data yet, the cloud database gets it by a sync.
		Database database = loginDemo(context);
		// loginDemo starts the first sync; this waits for it.
		awaitSync();
		Syncone syncone = DatabaseManager.getCurrentSyncone(context);

		assertNotNull(database.getLastSync(context));
		assertTrue(lastUpdate.didUpdateTable("clienti"));
		assertEquals("Rossi srl", syncone.modelForTable("clienti", "c-0001").getAsString("ragionesociale"));
		// arc < 9000 adds nothing beside arc = 0; two clienti have eli and arc both 0.
		assertEquals(2, syncone.modelForTable("clienti", null, null, "eli = 0 AND arc < 9000 AND arc = 0", null).size());
		assertTrue(syncone.tableInfo("clienti").containsKey("gguid_prodotto"));
		assertEquals("Clienti", Syncone.getFirst(syncone.modelForTable("so_forms", null, null, "tablename = ?", new String[]{"clienti"})).getAsString("formname"));
	}

	@Test
	public void wrongTokenIsRefused() throws Exception {
		Database database = loginDemo(context);
		awaitSync();
		// With the local copy wiped, the next sync would have to fetch everything, so empty
		// results show that the sync was refused.
		database.delete(context, true);
		// The stored login is replaced by one with the same email and a token the server does not
		// know.
		context.getSharedPreferences("USER_LOGIN_MANAGER", Context.MODE_PRIVATE).edit()
				.putString("user", "{\"email\":\"demo@example.com\",\"token\":\"not-a-token\"}").commit();
		Syncone syncone = database.syncone(context);
		syncAndWait(syncone);
		assertNull(syncone.getStatusDateInternal());
		assertFalse(syncone.tableExists("clienti"));
	}

	@Test
	public void changesTravelThroughTheServer() throws Exception {
		Database database = loginDemo(context);
		Syncone syncone = database.syncone(context);
		awaitSync();

		ContentValues nuovo = new ContentValues();
		nuovo.put("gguid", "c-new");
		nuovo.put("ragionesociale", "Gialli srl");
		assertTrue(syncone.updateRecords("clienti", Collections.singletonList(nuovo)));
		// killRecords deletes c-0002 rather than marking it eli = 1.
		assertTrue(syncone.killRecords("clienti", Collections.singletonList(syncone.modelForTable("clienti", "c-0002"))));
		syncAndWait(syncone);
		String stored = new String(Files.readAllBytes(serverFile("database.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(stored.contains("Gialli srl"));

		// A change made on the server: a record written into its file by hand.
		String handWritten = "{\"gguid\":\"c-server\",\"tid\":20260201120000,\"tablename\":\"clienti\",\"command\":\"insert\","
				+ "\"cvalues\":\"{\\\"gguid\\\":\\\"c-server\\\",\\\"ragionesociale\\\":\\\"Dal server\\\",\\\"eli\\\":0,\\\"arc\\\":0}\"},";
		// The entry goes in front of the first one in sync_box. quoteReplacement keeps the
		// backslashes of the nested cvalues JSON, which replaceFirst would otherwise read as
		// escapes and drop. The pattern needs exactly one space after the colon; with no match the
		// file is written back unchanged and the assert below fails.
		Files.write(serverFile("database.json").toPath(), stored.replaceFirst("\"sync_box\": \\[", java.util.regex.Matcher.quoteReplacement("\"sync_box\": [" + handWritten)).getBytes(StandardCharsets.UTF_8));
		syncAndWait(syncone);
		assertEquals("Dal server", syncone.modelForTable("clienti", "c-server").getAsString("ragionesociale"));

		// The copy wiped as Database.delete(keepFiles) does, then synced again, gets the same data.
		database.delete(context, true);
		// Deleting also clears the last sync time, so the next sync rebuilds the copy from the
		// server.
		assertNull(database.getLastSync(context));
		assertFalse(syncone.tableExists("clienti"));
		syncAndWait(syncone);
		assertEquals("Gialli srl", syncone.modelForTable("clienti", "c-new").getAsString("ragionesociale"));
		// ut holds the email of the user who wrote the row, and it survives the round trip.
		assertEquals("demo@example.com", syncone.modelForTable("clienti", "c-new").getAsString("ut"));
		assertNull(syncone.modelForTable("clienti", "c-0002"));
		assertNotNull(syncone.modelForTable("clienti", "c-server"));
	}

	@Test
	public void autoSyncFollowsLocalChanges() throws Exception {
		Syncone syncone = loginDemo(context).syncone(context);
		awaitSync();
		ContentValues cv = syncone.modelForTable("clienti", "c-0001");
		cv.put("email", "nuova@rossi.example");
		syncone.updateRecords("clienti", Collections.singletonList(cv));
		syncone.flagAutoSync();
		// Advancing the main looper by the delay runs the task that flagAutoSync posted; awaitSync
		// then waits for the sync that task queued.
		ShadowLooper.idleMainLooper(SynconeAutoSync.DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
		awaitSync();
		assertTrue(new String(Files.readAllBytes(serverFile("database.json").toPath()), StandardCharsets.UTF_8).contains("nuova@rossi.example"));
	}

	@Test
	public void filesDownloadOnFirstUseAndUploadAtSync() throws Exception {
		Database database = loginDemo(context);
		Syncone syncone = database.syncone(context);
		awaitSync();
		SynconeFileManager fm = SynconeFileManager.get(context, database);

		// The field is built from the so_fields row of foto and from the foto value of c-0001,
		// which names a file held on the server.
		SynconeCampo foto = new SynconeCampo(Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "fieldname = 'foto'", null)),
				syncone.modelForTable("clienti", "c-0001").getAsString("foto"), null, "c-0001");
		assertFalse(fm.getFileForCampo(foto).exists());
		File[] got = new File[1];
		SynconeFileManager.FileCallback callback = new SynconeFileManager.SimpleFileCallback() {
			@Override
			public void onFileManagerFile(File file) {
				got[0] = file;
			}
		};
		// The manager gets the callback through a WeakReference, so the local variable callback
		// must keep it reachable until waitFor returns; otherwise it could be collected and never
		// called.
		fm.getFileForCampo(context, foto, false, new WeakReference<>(callback));
		waitFor(() -> got[0] != null);
		assertArrayEquals(Files.readAllBytes(serverFile("files/f0a1c2d3-0001-4000-8000-000000000001").toPath()), Files.readAllBytes(got[0].toPath()));
		assertEquals("image/png", SynconeFileManager.guessFileMimeType(got[0], null));

		// Now it is read locally, with the server gone; an unknown file is a client error.
		server.stop();
		got[0] = null;
		fm.getFileForGGUID(context, SynconeFileManager.getFileGGUIDForCampo(foto), new WeakReference<>(callback));
		waitFor(() -> got[0] != null);
		// A new server is started at once, so the unknown-file request gets an answer from it
		// rather than a connection error.
		server = StandInServer.start(18089, new File("target/standin-test"));
		Exception[] error = new Exception[1];
		SynconeFileManager.FileCallback errors = new SynconeFileManager.SimpleFileCallback() {
			@Override
			public void onFileManagerError(Exception e) {
				error[0] = e;
			}
		};
		fm.getFileForGGUID(context, "no-such-file", new WeakReference<>(errors));
		waitFor(() -> error[0] != null);
		assertTrue(SynconeFileManager.DownloadException.isClientError(error[0]));

		// A file written on the device waits in so_fm_queue, and the next sync uploads it.
		File source = File.createTempFile("contratto", ".pdf");
		try (FileOutputStream out = new FileOutputStream(source)) {
			out.write("%PDF-1.4 test".getBytes(StandardCharsets.UTF_8));
		}
		SynconeCampo contratto = new SynconeCampo("clienti", "contratto", 2, null, null, "c-0002");
		String written;
		try (FileInputStream in = new FileInputStream(source)) {
			// writeFileForCampo stores the stream's bytes for the field and returns the new file
			// gguid, which also goes into so_fm_queue.
			written = fm.writeFileForCampo(contratto, in);
		}
		List<ContentValues> queue = SynconeFileManager.getUploadQueue(syncone);
		assertEquals(written, queue.get(0).getAsString("gguidfile"));
		ContentValues record = syncone.modelForTable("clienti", "c-0002");
		record.put("contratto", "{\"gguidfile\":\"" + written + "\",\"nomefile\":\"" + fm.guessFileNameForCampo(source, null, contratto, written) + "\"}");
		syncone.updateRecords("clienti", Collections.singletonList(record));
		// This sync uploads the queued file, empties the queue and sends the record with the file
		// name.
		syncAndWait(syncone);
		assertTrue(SynconeFileManager.getUploadQueue(syncone).isEmpty());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(serverFile("files/" + written).toPath()));
		assertTrue(new String(Files.readAllBytes(serverFile("database.json").toPath()), StandardCharsets.UTF_8).contains(source.getName()));
	}
}
