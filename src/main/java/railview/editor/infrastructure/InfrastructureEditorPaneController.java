/*
 * Controller that nests the element and object editor panes when it is initialized. When a working
 * folder is chosen, it parses that folder's "infrastructure" subfolder into a new service utility
 * that both child controllers share. The element pane receives this controller so that it can pass
 * element changes on to the object pane through cascadeUpdateElementsInObjectPane.
 */
package railview.editor.infrastructure;

import java.io.File;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.parser.coremodel.infrastructure.InfrastructureParser;

/**
 * holds the element and the object editor panes and loads the coremodel CSV files of the working folder's
 * "infrastructure" folder into both.
 */
public class InfrastructureEditorPaneController {
	@FXML
	private AnchorPane infrastructureEditorPaneRoot;
	@FXML
	private Label folderLabel;
	@FXML
	private AnchorPane elementEditorPaneRoot;
	@FXML
	private AnchorPane objectEditorPaneRoot;

	private ElementEditorPaneController elementEditorPaneController;
	private ObjectEditorPaneController objectEditorPaneController;

	@FXML
	public void onSetWorkingFolder() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		// The chooser returns null when the dialog is cancelled, and setWorkingFolder then changes
		// nothing.
		setWorkingFolder(directoryChooser.showDialog(infrastructureEditorPaneRoot.getScene().getWindow()));
	}

	public void setWorkingFolder(File folder) {
		if (folder != null) {
			folderLabel.setText(folder.toString());
			String path = new File(folder, "infrastructure").toString();
			// Each chosen folder gets a new service utility, which the parser fills before either
			// pane loads data from it.
			IInfrastructureServiceUtility serviceUtility = new ServiceUtility();
			InfrastructureParser parser = InfrastructureParser.getInstance(serviceUtility, path);
			parser.parse();
			elementEditorPaneController.loadData(serviceUtility, path, this);
			objectEditorPaneController.loadData(serviceUtility, path, parser);
		}
	}

	public void initialize() throws IOException {
		FXMLLoader elementEditorPaneLoader = new FXMLLoader(InfrastructureEditorPaneController.class.getResource("ElementEditorPane.fxml"));
		elementEditorPaneRoot.getChildren().add(elementEditorPaneLoader.load());
		elementEditorPaneController = elementEditorPaneLoader.getController();

		FXMLLoader objectEditorPaneLoader = new FXMLLoader(InfrastructureEditorPaneController.class.getResource("ObjectEditorPane.fxml"));
		objectEditorPaneRoot.getChildren().add(objectEditorPaneLoader.load());
		objectEditorPaneController = objectEditorPaneLoader.getController();
	}

	void cascadeUpdateElementsInObjectPane(InfrastructureElement element) {
		objectEditorPaneController.cascadeUpdateElementsInPane(element);
	}
}
