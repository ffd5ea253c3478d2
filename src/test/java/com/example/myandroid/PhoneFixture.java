/*
 * Base for the Robolectric tests. Each test gets a fresh PhoneLauncher on a temporary storage
 * folder, started before the test and stopped after it. Helpers send events, launch, read display
 * lines and read the CSV data files under the CellTracker folder.
 */
package com.example.myandroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Runs CellTracker on the phone stand-in with its own storage folder and lookup server. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneFixture {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	PhoneLauncher phone;
	CellTracker tracker;

	@Before
	public void startPhone() throws Exception {
		phone = new PhoneLauncher();
		phone.start(storage.getRoot());
	}

	@After
	public void stopPhone() {
		phone.stop();
	}

	void events(String... lines) {
		for (String line : lines) {
			phone.event(line);
		}
		// Read back after each batch, so tests see the launcher's current tracker.
		tracker = phone.tracker;
	}

	void launch() {
		phone.launch();
		tracker = phone.tracker;
	}

	String line(int number) {
		return phone.line(number);
	}

	/** The data files whose names start so, oldest first. */
	File[] files(final String prefix) {
		// listFiles returns null when the folder is missing, and the sort then throws.
		File[] files = new File(storage.getRoot(), "CellTracker").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix);
			}
		});
		// Names carry a yyyyMMdd timestamp, so File's name order is oldest first.
		Arrays.sort(files);
		return files;
	}

	List<String> rows(File file) throws IOException {
		return Files.readAllLines(file.toPath());
	}

	/** The last row of the newest cell file. */
	String lastCellRow() throws IOException {
		File[] cellFiles = files("cell_data_");
		// The newest file is last after the sort; an empty folder or empty file throws here.
		List<String> rows = rows(cellFiles[cellFiles.length - 1]);
		return rows.get(rows.size() - 1);
	}
}
