/*
 * Edits the user's Settings on a form and forwards the user's commands on it to TodayList. show
 * fills the form from Settings each time it is opened; "Сохранить" copies the form into Settings,
 * asks for the background to be loaded again when its choice or file changed, and lets TodayList
 * store the settings and show the list; "Назад" returns to the list and leaves Settings as they
 * were. The form and its commands are created once, lazily. The image file is offered only where
 * the phone has the file API.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import todaylist.TodayList;

/**
 * Settings are not changed until "Сохранить".
 */
public final class SettingsController implements CommandListener {

	/**
	 * Built on first use by getForm; all items below stay null until then, so show calls getForm
	 * before it touches them.
	 */
	private Form form;

	private ChoiceGroup fontStyle;
	private ChoiceGroup fontSize;
	private ChoiceGroup listOptions;
	private TextField topMargin;
	private ChoiceGroup headerOptions;
	private ChoiceGroup entryOptions;
	private ChoiceGroup dateOrder;
	private TextField dateSeparator;
	private ChoiceGroup dateOptions;
	private ChoiceGroup timeOptions;
	private TextField timeSeparator;
	private ChoiceGroup background;
	/**
	 * Stays null where the phone has no file API; show and save check this before using it.
	 */
	private TextField imagePath;

	private Command saveCommand;
	private Command backCommand;

	private TodayList todayList = null;
	private Settings settings;
	/**
	 * Supplies the screen size for the image field's label and is shown again on "Назад".
	 */
	private TodayCanvas canvas;

	public SettingsController(TodayList to, Settings settings, TodayCanvas canvas) {
		todayList = to;
		this.settings = settings;
		this.canvas = canvas;
	}

	/**
	 * The order of the append calls is the order of the items on the form.
	 */
	private Form getForm() {
		if (form == null) {
			form = new Form("Настройки");

			fontStyle = new ChoiceGroup("Шрифт", Choice.POPUP, Settings.fontStyleNames, null);
			fontSize = new ChoiceGroup("Размер шрифта", Choice.POPUP, Settings.fontSizeNames, null);
			listOptions = new ChoiceGroup("Список", Choice.MULTIPLE,
					new String[] { "Переносить длинные записи", "Значки записей" }, null);
			// A NUMERIC field of at most three characters, so the margin can be up to 999 and may
			// carry a minus sign.
			topMargin = new TextField("Отступ сверху, точек", null, 3, TextField.NUMERIC);
			headerOptions = new ChoiceGroup("Заголовок", Choice.MULTIPLE,
					new String[] { "Дата", "День недели", "Часы", "Номер недели" }, null);
			entryOptions = new ChoiceGroup("Запись", Choice.MULTIPLE,
					new String[] { "Время начала", "Время окончания", "Текст перед временем" }, null);
			// the order of DateFormatter.formatDate, values 0 to 3
			dateOrder = new ChoiceGroup("Порядок даты", Choice.POPUP,
					new String[] { "День-месяц-год", "Месяц-день-год", "Год-день-месяц", "Год-месяц-день" }, null);
			dateSeparator = new TextField("Разделитель даты", null, 1, TextField.ANY);
			dateOptions = new ChoiceGroup("Дата", Choice.MULTIPLE,
					new String[] { "Показывать год", "Год двумя цифрами", "Месяц числом" }, null);
			timeOptions = new ChoiceGroup("Время", Choice.MULTIPLE, new String[] { "24-часовой формат" }, null);
			timeSeparator = new TextField("Разделитель времени", null, 1, TextField.ANY);
			background = new ChoiceGroup("Фон", Choice.POPUP, new String[] { "Нет", "Встроенный" }, null);

			form.append(fontStyle);
			form.append(fontSize);
			form.append(listOptions);
			form.append(topMargin);
			form.append(headerOptions);
			form.append(entryOptions);
			form.append(dateOrder);
			form.append(dateSeparator);
			form.append(dateOptions);
			form.append(timeOptions);
			form.append(timeSeparator);
			form.append(background);

			// value 2 of backgroundType: an image file
			if (Settings.hasFileConnection()) {
				// Appended after "Нет" and "Встроенный", so it gets index 2, the index save stores
				// in backgroundType.
				background.append("Файл", null);
				imagePath = new TextField(null, null, 256, TextField.ANY);
				form.append(imagePath);
			}

			saveCommand = new Command("Сохранить", Command.SCREEN, 1);
			backCommand = new Command("Назад", Command.BACK, 1);
			form.addCommand(saveCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
		}
		return form;
	}

	/**
	 * Fills the items again on each opening, so edits left with "Назад" are gone the next time the
	 * form opens.
	 */
	public final void show() {
		getForm();

		// Values from Settings are used directly as choice indexes and must lie within the name
		// arrays.
		fontStyle.setSelectedIndex(settings.fontStyle, true);
		fontSize.setSelectedIndex(settings.fontSize, true);
		listOptions.setSelectedFlags(new boolean[] { settings.wrapLongEntries, settings.showIcons });
		topMargin.setString(String.valueOf(settings.topMargin));
		headerOptions.setSelectedFlags(new boolean[] { settings.showDate, settings.showWeekday, settings.showClock,
				settings.showWeekNumber });
		entryOptions.setSelectedFlags(new boolean[] { settings.showStartTime, settings.showEndTime,
				settings.textBeforeTime });
		dateOrder.setSelectedIndex(settings.dateOrder, true);
		dateSeparator.setString(settings.dateSeparator);
		dateOptions.setSelectedFlags(new boolean[] { settings.showYear, settings.twoDigitYear, settings.monthAsNumber });
		// A MULTIPLE group with one element; setSelectedIndex(0, flag) sets that one check box.
		timeOptions.setSelectedIndex(0, settings.use24HourClock);
		timeSeparator.setString(settings.timeSeparator);
		background.setSelectedIndex(settings.backgroundType, true);

		if (imagePath != null) {
			// the display size, so that the user knows what size of image fits
			int[] size = canvas.getScreenSize();
			// For example, a 240 by 320 screen gives "Файл изображения (экран 240x320)";
			// Phone.item in the tests finds the field by the start of this label.
			imagePath.setLabel("Файл изображения (экран " + size[0] + "x" + size[1] + ")");
			imagePath.setString(settings.imagePath);
		}

		Display.getDisplay(todayList).setCurrent(form);
	}

	private void save() {
		// One four-element array serves every MULTIPLE group. getSelectedFlags needs an array at
		// least as long as the group, and the longest group, headerOptions, has four; only each
		// group's own entries are read.
		boolean[] flags = new boolean[4];

		settings.fontStyle = fontStyle.getSelectedIndex();
		settings.fontSize = fontSize.getSelectedIndex();

		listOptions.getSelectedFlags(flags);
		settings.wrapLongEntries = flags[0];
		settings.showIcons = flags[1];

		// an empty field, or a lone minus sign, is no margin
		try {
			settings.topMargin = Integer.parseInt(topMargin.getString());
		} catch (NumberFormatException empty) {
			settings.topMargin = 0;
		}

		headerOptions.getSelectedFlags(flags);
		settings.showDate = flags[0];
		settings.showWeekday = flags[1];
		settings.showClock = flags[2];
		settings.showWeekNumber = flags[3];

		entryOptions.getSelectedFlags(flags);
		settings.showStartTime = flags[0];
		settings.showEndTime = flags[1];
		settings.textBeforeTime = flags[2];

		settings.dateOrder = dateOrder.getSelectedIndex();
		settings.dateSeparator = dateSeparator.getString();

		dateOptions.getSelectedFlags(flags);
		settings.showYear = flags[0];
		settings.twoDigitYear = flags[1];
		settings.monthAsNumber = flags[2];

		settings.use24HourClock = timeOptions.isSelected(0);
		settings.timeSeparator = timeSeparator.getString();

		// Without the file field, the stored path is kept.
		String path = (imagePath == null) ? settings.imagePath : imagePath.getString();
		// The comparison runs before backgroundType and imagePath are overwritten below. A reset
		// is requested when the choice changes, for example from 1 to 2, or when the choice stays
		// 2 but the path differs.
		if (background.getSelectedIndex() != settings.backgroundType || !path.equals(settings.imagePath)) {
			settings.requestReset();
		}
		settings.backgroundType = background.getSelectedIndex();
		settings.imagePath = path;

		// Called once every field has been copied; TodayList then stores the settings and reloads
		// the list.
		todayList.saveSettings();
	}

	public final void commandAction(Command action, Displayable displayable) {
		// Commands from any other displayable are ignored.
		if (displayable == form) {
			if (action == saveCommand) {
				save();
				return;
			}

			if (action == backCommand) {
				// Shows the list without reloading; Settings keep their earlier values.
				canvas.show();
			}
		}
	}
}
