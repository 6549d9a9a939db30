/*
 * Hosts the vehicle and formation editor panes and feeds both from one rolling-stock data set.
 * initialize loads each child FXML and keeps its controller. Choosing a working folder parses that
 * folder's rollingstock subdirectory into a new ServiceUtility and passes it to both children.
 * Children get data only after a folder has been chosen.
 */
package railview.editor.rollingstock;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;

import cymenia.parser.coremodel.rollingstock.RollingStockParser;
import cymenia.rollingstock.service.ServiceUtility;

public class RollingstockEditorPaneController {
	@FXML
	private AnchorPane rollingstockEditorPaneRoot;
	@FXML
	private Label folderLabel;
	@FXML
	private AnchorPane vehicleEditorPane;
	@FXML
	private AnchorPane vehicleEditorPaneRoot;
	@FXML
	private AnchorPane formationEditorPane;
	@FXML
	private AnchorPane formationEditorPaneRoot;

	private VehicleEditorPaneController vehicleEditorPaneController;
	private FormationEditorPaneController formationEditorPaneController;
	private ServiceUtility serviceUtility;

	private String path;

	@FXML
	public void onSetWorkingFolder() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		// showDialog returns null when the user cancels, and setWorkingFolder then does nothing.
		File file = directoryChooser.showDialog(rollingstockEditorPaneRoot.getScene().getWindow());
		setWorkingFolder(file);
	}

	public void setWorkingFolder(File file) {
		if (file != null) {
			folderLabel.setText(file.toString());
			// Data is read from a subfolder; choosing /data/model gives /data/model/rollingstock.
			path = file.toString() + "/rollingstock";
			loadData();
		}
	}

	/**
	 * Each child FXML is resolved next to this class. Its controller is kept for loadData. If
	 * loading throws, the stack trace is printed and the controllers not yet loaded stay null.
	 */
	public void initialize() {
		try {
			FXMLLoader vehicleEditorPaneLoader = new FXMLLoader();
			URL location = RollingstockEditorPaneController.class.getResource("VehicleEditorPane.fxml");
			vehicleEditorPaneLoader.setLocation(location);
			vehicleEditorPane = vehicleEditorPaneLoader.load();
			vehicleEditorPaneController = vehicleEditorPaneLoader.getController();
			vehicleEditorPaneRoot.getChildren().add(vehicleEditorPane);

			FXMLLoader formationEditorPaneLoader = new FXMLLoader();
			location = RollingstockEditorPaneController.class.getResource("FormationEditorPane.fxml");
			formationEditorPaneLoader.setLocation(location);
			formationEditorPane = formationEditorPaneLoader.load();
			formationEditorPaneController = formationEditorPaneLoader.getController();
			formationEditorPaneRoot.getChildren().add(formationEditorPane);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new ServiceUtility is made for each folder choice, so earlier data doesn't carry over. The
	 * parse must finish before the children query the service, or their tables would show what it
	 * held before.
	 */
	private void loadData() {
		serviceUtility = new ServiceUtility();
		RollingStockParser parser = RollingStockParser.getInstance(serviceUtility, path);
		parser.parse();
		vehicleEditorPaneController.loadData(serviceUtility, path);
		formationEditorPaneController.loadData(serviceUtility, path);
	}
}
