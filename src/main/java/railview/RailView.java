/*
 * Starts the JavaFX application: it loads the two editor panes from their FXML files, points both
 * controllers at the same working folder when a first program argument is given, and shows the
 * panes as two tabs that cannot be closed in one window.
 */
package railview;

import java.io.File;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import railview.editor.infrastructure.InfrastructureEditorPaneController;
import railview.editor.rollingstock.RollingstockEditorPaneController;

/**
 * opens the rolling-stock editor and the infrastructure editor in one window. The first program argument, if
 * any, is the working folder (holding "rollingstock" and "infrastructure") both editors load at the start.
 */
public class RailView extends Application {

	@Override
	public void start(Stage stage) throws Exception {
		FXMLLoader rollingstockLoader = new FXMLLoader(RollingstockEditorPaneController.class.getResource("RollingstockEditorPane.fxml"));
		// load() has to run before getController(), because the controller is created while the
		// FXML is loaded.
		Parent rollingstockPane = rollingstockLoader.load();
		FXMLLoader infrastructureLoader = new FXMLLoader(InfrastructureEditorPaneController.class.getResource("InfrastructureEditorPane.fxml"));
		Parent infrastructurePane = infrastructureLoader.load();

		List<String> args = getParameters().getUnnamed();
		if (!args.isEmpty()) {
			// The folder is made absolute once, so a relative argument is resolved against the
			// current directory and both editors receive the same folder.
			File folder = new File(args.get(0)).getAbsoluteFile();
			rollingstockLoader.<RollingstockEditorPaneController>getController().setWorkingFolder(folder);
			infrastructureLoader.<InfrastructureEditorPaneController>getController().setWorkingFolder(folder);
		}

		TabPane tabPane = new TabPane(new Tab("Rolling stock", rollingstockPane), new Tab("Infrastructure", infrastructurePane));
		// With closing disabled, both editors stay reachable for the whole session.
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		stage.setTitle("RailView editor");
		stage.setScene(new Scene(tabPane, 1400, 900));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
