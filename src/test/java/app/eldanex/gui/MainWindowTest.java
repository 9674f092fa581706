/*
 * Checks that MainWindow.start connects to the URI stored in AppSettings and fills the tree from
 * the server: the first item is labelled with that URI and, once its shop child is expanded, lists
 * the orders collection seeded beforehand. The server and settings home are set up once per class,
 * and the window's shell is disposed in finally so that a failed assertion does not leave the
 * window open.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import stubs.MongoStandIn;
import t3.utils.settings.AppSettings;

class MainWindowTest {

    @TempDir
    static Path home;
    static MongoStandIn server;

    @BeforeAll
    static void startServer() {
        server = new MongoStandIn(0);
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void startShowsDatabasesAndCollectionsOfTheServer() {
        // Seeds through a separate client that is closed before the window starts, so the data is
        // on the server before the tree loads.
        try (MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
        }
        MainWindow window = MainWindow.start();
        try {
            TreeItem connection = window.getTreeViewer().getTree().getItem(0);
            assertEquals(server.getUri(), connection.getText());
            TreeItem shop = List.of(connection.getItems()).stream()
                    .filter(item -> item.getText().equals("shop")).findFirst().orElseThrow();
            // Expands one level so that the database item has its collection children before item
            // 0 is read.
            window.getTreeViewer().expandToLevel(shop.getData(), 1);
            assertEquals("orders", shop.getItem(0).getText());
        } finally {
            MainWindow.getShell().dispose();
        }
    }
}
