package com.fentanix.engine.content.fcprovider.iice;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mock adaptor, which stores new content in a folder of the repository: a configured folder
 * path that isn't in the tree gets one folder, which later stores of that path reuse.
 */
public class IICEAdaptorMockTest {

  @Test
  public void storesWithAConfiguredPathThatIsNotInTheTreeShareOneNewFolder(@TempDir Path dir) throws Exception {
    User user = new User();
    user.initialize();
    Repository repository = user.getRepositoryByID("Letters");
    repository.logon("admin", "admin", "");
    // the root holds a folder off the path; no item has an item class
    repository.createFolder("Other", null).saveNew(repository.getRootFolder().getContentID());
    File source = Files.write(dir.resolve("letter.txt"), "Dear board,\n".getBytes(StandardCharsets.UTF_8)).toFile();

    IICEAdaptorMock adaptor = new IICEAdaptorMock("Letters", "admin", "admin", "iiop://localhost/SessionPool-Letters",
        false, null, null, -1);
    adaptor.logon();
    adaptor._test_saveDocument(new File[] { source }, null, "letter 1", "Archive/Letters", Id.createId());
    adaptor._test_saveDocument(new File[] { source }, null, "letter 2", "Archive/Letters", Id.createId());
    assertEquals(2, repository.getRootFolder().getSubFolderCount());
  }
}
