/*
 * Draws the main agenda screen: a scrollable list of CalendarItem rows built from a linked chain
 * of AgendaEntry records, over an optional background image, with a date header and a selection
 * cursor. loadItems walks the chain through nextEntry, formats each row's text and date group with
 * a lazily created DateFormatter, and stores the rows in items. updateVisibleRange then derives
 * topIndex, bottomIndex and scrollOffset, and paint reads these to draw only the rows in that
 * window. Key handlers move selectedIndex and shift the window, while commands and keys pass the
 * selected entry on to TodayList. The soft command set is swapped between minimize, back and
 * install by setDetailMode and setInstallMode, which both use null command fields to tell which
 * command is showing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import todaylist.TodayList;

/**
 * TodayCanvas.java
 *
 * Главный экран: работа со списком и отрисовка.
 */

public final class TodayCanvas extends Canvas implements CommandListener
{
    // изображение "стоп"
    private static Image stopIcon = null;
    /**
     * Set together with stopIcon in loadStopIcon and used by paint to right-align the icon; it
     * stays 0 if the image fails to load.
     */
    private static int stopIconWidth = 0;
    
    // изображение заднего фона
    private static Image background = null;
    /**
     * Draw position of the background image, computed in applyBackground; negative values shift a
     * larger image so it is cropped equally on both sides.
     */
    private int backgroundX = 0;
    private int backgroundY = 0;
    
    // индекс выбранной записи
    private int selectedIndex = -1;
    
    // индекс первого и последнего элементов на экране
    private int topIndex = -1;
    /**
     * Inclusive index of the last painted row: paint loops from topIndex to bottomIndex, and
     * topIndex -1 means no window has been computed yet.
     */
    private int bottomIndex = -1;
    
    // смещение на экране первого видимого элемента
    private int scrollOffset = 0;
    
    // размеры холста
    private int canvasHeight = 0;
    /**
     * Stays 0 until updateCanvasSize, sizeChanged or paint stores a size; applyBackground reads 0
     * as "size unknown" and skips positioning.
     */
    private int canvasWidth = 0;
    
    // список событий и задач
    private CalendarItem [] items = null;
    
    // ссылка на главный класс приложения
    private TodayList todayList = null;
    
    // признак отображения заглушки "событий нет"
    private boolean placeholderShown = false;
    
    // список не помещается на экран?
    private boolean itemsOverflow = false;
    
    // текущий шрифт и его высота
    private Font font = null;
    /**
     * Besides describing the font, this value is the Y coordinate at which paint draws the stop
     * icon.
     */
    private int fontHeight = 0;
    
    // форматировщик дат
    private DateFormatter formatter = null;
    
    // настройки, переданные в конструктор
    private Settings settings;
    
    // на весь экран?
    private boolean fullScreen = false;
    
    // команды меню
    public Command deleteCommand = null;
    /**
     * Each command is created on first use by its getter and matched by identity in commandAction;
     * backCommand and installCommand are set back to null when removed, so null marks them as
     * absent for setInstallMode.
     */
    public Command doneCommand = null;
    public Command exitCommand = null;
    public Command selectCommand = null;
    public Command minimizeCommand = null;
    public Command backCommand = null;
    public Command installCommand = null;
    public Command weekAheadCommand = null;
    public Command settingsCommand = null;
    public Command fullScreenCommand = null;
    
    // ссылка на экран
    private Display display = null;
    
    // конструктор
    public TodayCanvas(TodayList todayList, Settings settings) throws TodayException
    {
        try
        {
            this.todayList = todayList;
            this.settings = settings;
            
            // The Display supplies theme colors to paint and is passed to every CalendarItem built
            // in loadItems.
            display = Display.getDisplay(this.todayList);
            
            this.setCommandListener(this);
            
            // создание команд. команда "выбрать" добавляется только при соответствующей настройке
            if(settings.isSonyEricssonNew)
                this.addCommand(this.getSelectCommand());
            
            // Priorities given in the getters order the menu; the minimize command is added here
            // as the initial BACK-type command.
            this.addCommand(this.getMinimizeCommand());
            this.addCommand(this.getWeekAheadCommand());
            this.addCommand(this.getDoneCommand());
            this.addCommand(this.getDeleteCommand());
            this.addCommand(this.getFullScreenCommand());
            this.addCommand(this.getSettingsCommand());
            this.addCommand(this.getExitCommand());
            
            // When called from the constructor, applyBackground only loads the image and returns
            // before positioning it, because canvasWidth is still 0.
            loadFont(settings);
            CalendarItem.loadImages();
            applyBackground(settings);
        }
        
        catch (Exception ex)
        {
            // Any failure, including a TodayException from applyBackground, is rethrown as a new
            // TodayException carrying only the message text.
            throw new TodayException(ex.getMessage());
        }
    }
    
    // загрузка изображения "стоп"
    private static Image loadStopIcon()
    {
        // Loaded on first call only; if loading fails, stopIcon stays null, the next call tries
        // again, and stopIconWidth stays 0.
        if(stopIcon == null)
        {
            try
            {
                stopIcon = Image.createImage("/stop.png");
                stopIconWidth = stopIcon.getWidth();
            }
            
            catch (IOException ex)
            {}
        }
        
        return stopIcon;
    }
    
    // инстанцирование форматировщика дат
    private DateFormatter getFormatter()
    {
        // One formatter is kept per canvas; it holds a current time set by setTime, so every
        // format call reads whatever time was set last.
        if(formatter == null)
            formatter = new DateFormatter(this.settings);
        
        return formatter;
    }
    
    /**
     * Returns {width, height}; with isSonyEricsson set, the height becomes column 1 of the last
     * screenSizes row whose column 0 equals the canvas height, so a row {h, H, ...} with
     * canvasHeight h yields {width, H}.
     */
    public final int [] getScreenSize()
    {
    	int [] size = new int[2];
    	size[0] = this.canvasWidth;
    	size[1] = this.canvasHeight;
    	
    	// для Sony Ericsson высота экрана берется из таблицы размеров
    	if(this.settings.isSonyEricsson)
    	{
            for(int i = 0; i < Settings.screenSizes.length; i++)
                if(Settings.screenSizes[i][0] == canvasHeight)
                    size[1] = Settings.screenSizes[i][1];
    	}
    	
    	return size;
    }
    
    /**
     * backgroundType 1 selects the image bundled in the application resources; any other type
     * reaches the file branch and reads the URL in settings.imagePath through FileConnection.
     */
    private Image loadBackgroundImage() throws IOException
    {
        // встроенное фоновое изображение
        if(this.settings.backgroundType == 1)
            return Image.createImage("/xp9.jpg");
        
        Image image = null;
        FileConnection imageFile = null;
        InputStream imageStream = null;
        
        try
        {
            // Opened read-only; a missing file or a directory is rejected before any stream is
            // opened.
            imageFile = (FileConnection)Connector.open(this.settings.imagePath, Connector.READ);
            
            // если файл не существует или это директория
            if(!imageFile.exists() || imageFile.isDirectory())
            {
                // The IOException thrown here is caught by the IOException handler below, which
                // closes imageFile again and throws a new exception with the same message.
                imageFile.close();
                throw new IOException("Ошибка при чтении файла изображения. Или он не существует, или находится в неподдерживаемом формате. Возврат к установке без фона.");
            }
            
            // если имя - не директория
            if(!imageFile.isDirectory())
            {
                // открытие входного потока и считывание файла в изображение
                imageStream = imageFile.openInputStream();
                // The whole file is decoded into one image, so a large file can raise
                // OutOfMemoryError, which the last handler turns into an IOException.
                image = Image.createImage(imageStream);
                
                imageStream.close();
            }
            
            imageFile.close();
            
            return image;
        }
        
        catch (IOException ex)
        {
            // если возникла ошибка ввода/вывода - закрываем все соединения...
            if(imageFile != null)
                imageFile.close();
            
            // On the error path the file connection is closed before the stream, the reverse of
            // the success path.
            if(imageStream != null)
                imageStream.close();
            
            // ...и возбуждаем исключение
            throw new IOException("Ошибка при чтении файла изображения. Или он не существует, или находится в неподдерживаемом формате. Возврат к установке без фона.");
        }
        
        catch (OutOfMemoryError mem)
        {
            // OutOfMemoryError is converted into an IOException, so applyBackground needs only one
            // catch for both kinds of failure.
            if(imageFile != null)
                imageFile.close();
            
            if(imageStream != null)
                imageStream.close();
        	throw new IOException("Изображение слишком большое. Пожалуйста, уменьшите его  до размера, вписывающегося в дисплей. Возврат к установке без фона.\n");
        }
    }
    
    // применение настроек фона
    private void applyBackground(Settings settings) throws TodayException
    {
        // Type 0 means no background and clears the image; any other type loads it if needed and,
        // with isSonyEricsson set, computes the centering offsets.
        try
        {
            // если тип фона не "никакой"...
            if(settings.backgroundType != 0)
            {
                // признак сброса запрашивается всегда
                boolean reset = settings.consumeReset();
                
                // если фон не загружен или требуется перезагрузка
                if(this.background == null || reset)
                    this.background = loadBackgroundImage();
                
                // The size is unknown before the first updateCanvasSize, sizeChanged or paint, so
                // the image is loaded but not positioned; a later call from sizeChanged or
                // loadItems places it.
                if(this.canvasWidth == 0)
                    return;
                
                // Offsets are reset first because the vertical centering below subtracts from
                // backgroundY, so repeated calls would otherwise add up.
                this.backgroundX = 0;
                this.backgroundY = 0;
                
                // определение размеров холста и фонового изображения
                int canvasWidth = this.canvasWidth;
                int canvasHeight = this.canvasHeight;
                int backgroundHeight = this.background.getHeight();
                int backgroundWidth = this.background.getWidth();
                
                // Offsets are computed only on this path; otherwise the image is drawn at 0,0
                // uncropped.
                if(settings.isSonyEricsson)
                {
                    // если вертикальный размер фонового изображения больше вертикального размера холста...
                    if(backgroundHeight > this.canvasHeight)
                    {
                        // ... вычисление смещения фона по таблице размеров
                        for(int i = 0; i < Settings.screenSizes.length; i++)
                        {
                            // For a row {h, H, off} with canvasHeight h and a taller image,
                            // backgroundY starts at -off and the local height becomes H for the
                            // centering step; if several rows match, the last one wins.
                            if(Settings.screenSizes[i][0] == this.canvasHeight)
                            {
                                this.backgroundY = 0 - Settings.screenSizes[i][2];
                                canvasHeight = Settings.screenSizes[i][1];
                            }
                        }
                    }
                    
                    // Centers vertically: an image 400 high on an effective height of 320 moves up
                    // by (400-320)/2 = 40 more pixels.
                    if(backgroundHeight > canvasHeight)
                        this.backgroundY -= (backgroundHeight - canvasHeight) / 2;
                    
                    // Centers horizontally: an image 300 wide on a 240-wide canvas gets
                    // backgroundX = -(300-240)/2 = -30.
                    if(backgroundWidth > canvasWidth)
                        this.backgroundX = 0 - (backgroundWidth - this.canvasWidth) / 2;
                }
            }
            
            else
                this.background = null;
        }
        
        catch (IOException ex)
        {
        	// On a load failure the image is dropped and TodayList is told before the exception is
        	// rethrown; sizeChanged swallows it, while loadItems and the constructor pass it on.
        	this.background = null;
        	this.todayList.backgroundLoadError();
            throw new TodayException(ex.getMessage());
        }
    }
    
    // обновление размеров холста
    public final void updateCanvasSize()
    {
        // Lets the owner store the real size before loadItems, so applyBackground and
        // updateVisibleRange work with actual dimensions.
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
    }
    
    // [функции для создания команд]
    private Command getExitCommand()
    {
        // The menu commands use type HELP with priorities 2 to 7, which fixes their order: delete,
        // done, week ahead, full screen, settings, exit.
        if(exitCommand == null)
            exitCommand = new Command("Выход", Command.HELP, 7);
        
        return exitCommand;
    }
    
    private Command getSelectCommand()
    {
        // Added only when settings.isSonyEricssonNew is set; without it, FIRE or the 3 key in
        // keyPressed opens the details instead.
        if(selectCommand == null)
            selectCommand = new Command("Выбрать", Command.OK, 1);
        
        return selectCommand;
    }
    
    private Command getDeleteCommand()
    {
        if(deleteCommand == null)
            deleteCommand = new Command("Удалить", Command.HELP, 2);
        
        return deleteCommand;
    }
    
    private Command getFullScreenCommand()
    {
        if(fullScreenCommand == null)
            fullScreenCommand = new Command("Во весь экран", Command.HELP, 5);
        
        return fullScreenCommand;
    }
    
    private Command getWeekAheadCommand()
    {
        if(weekAheadCommand == null)
            weekAheadCommand = new Command("След. неделя", Command.HELP, 4);
        
        return weekAheadCommand;
    }
    
    private Command getDoneCommand()
    {
        if(doneCommand == null)
            doneCommand = new Command("Выполнено", Command.HELP, 3);
        
        return doneCommand;
    }
    
    private Command getSettingsCommand()
    {
        if(settingsCommand == null)
            settingsCommand = new Command("Настройки", Command.HELP, 6);
        
        return settingsCommand;
    }
    
    private Command getMinimizeCommand()
    {
        // Minimize, back and install are all BACK type with priority 1; setDetailMode and
        // setInstallMode keep only one of them on screen at a time.
        if(minimizeCommand == null)
            minimizeCommand = new Command("Сверн.", Command.BACK, 1);
        
        return minimizeCommand;
    }
    
    private Command getBackCommand()
    {
        if(backCommand == null)
            backCommand = new Command("Назад", Command.BACK, 1);
        
        return backCommand;
    }
    
    private Command getInstallCommand()
    {
        if(installCommand == null)
            installCommand = new Command("Установить", Command.BACK, 1);
        
        return installCommand;
    }
    
    // обработчик команд
    public final void commandAction(Command command, Displayable item)
    {
        // Commands from other displayables are ignored; each matched branch returns, and a select
        // with nothing selected falls through the remaining tests without effect.
        if(item == this)
        {
            // определение идентификатора команды
            if(command == exitCommand)
            {
                this.todayList.exit();
                return;
            }
            
            if(command == selectCommand)
            {
                if(this.selectedIndex != -1)        // если пользователь перешел на один из пунктов списка
                {
                    // The placeholder row has a null entry, but keyPressed never selects it
                    // because selection starts at firstIndex 1 when the placeholder is shown.
                    if(this.items != null)
                        this.todayList.showEventDetails(this.items[this.selectedIndex].entry);
                    
                    return;
                }
            }
            
            if(command == settingsCommand)
            {
                this.todayList.showSettings();
                return;
            }
            
            if(command == deleteCommand)
            {
                if(this.selectedIndex != -1)        // если пользователь перешел на один из пунктов списка
                    if(this.items != null)
                        this.todayList.delete(this.items[this.selectedIndex].entry);
                
                return;
            }
            
            if(command == doneCommand)
            {
                if(this.selectedIndex != -1)        // если пользователь перешел на один из пунктов списка
                    if(this.items != null)
                        this.todayList.taskCompleted(this.items[this.selectedIndex].entry);
                
                return;
            }
            
            if(command == minimizeCommand)
            {
                // Minimize first clears the selection and scrolls back to the top, then leaves
                // full screen (only with isSonyEricsson), and only then asks TodayList to
                // minimize.
                if(this.selectedIndex != -1)        // если пользователь перешел на один из пунктов списка
                {
                	if(this.items != null)
                        this.items[this.selectedIndex].selected = false;
                    
                    // очистка выделения
                    this.selectedIndex = -1;
                    // With selectedIndex already -1, updateVisibleRange uses the topMargin offset
                    // again while rebuilding the window from row 0.
                    this.topIndex = 0;
                    this.updateVisibleRange(true);
                    this.repaint();
                }
                
        		if(this.settings.isSonyEricsson && this.fullScreen)
                {
                    this.fullScreen = false;
                    this.setFullScreenMode(this.fullScreen);
                }
                
                this.todayList.minimize();
                
                return;
            }
            
            if(command == backCommand)
            {
                // Back clears the selection like minimize but does not repaint here; then
                // TodayList leaves the week-ahead view.
                if(this.selectedIndex != -1)        // если пользователь перешел на один из пунктов списка
                {
                    if(this.items != null)
                        this.items[this.selectedIndex].selected = false;
                    
                    // очистка выделения
                    this.selectedIndex = -1;
                    this.topIndex = 0;
                    this.updateVisibleRange(true);
                }
                
                this.todayList.hideWeekAhead();
                return;
            }
            
            // Install ends browsing: the selection is cleared, TodayList is told browsing is off,
            // and setInstallMode(false) brings back minimize or back.
            if(command == installCommand)
            {
                if(this.selectedIndex != -1)        // если пользователь перешел на один из пунктов списка
                {
                    if(this.items != null)
                        this.items[this.selectedIndex].selected = false;
                    
                    // очистка выделения
                    this.selectedIndex = -1;
                    this.topIndex = 0;
                    this.updateVisibleRange(true);
                }
                
                this.todayList.changeBrowsingMode(false);
                this.setInstallMode(false);
                this.repaint();
                
                return;
            }
            
            if(command == fullScreenCommand)
            {
                // Only the mode is toggled here; the resulting layout change is handled by
                // sizeChanged when the platform calls it.
                this.fullScreen = !this.fullScreen;
                this.setFullScreenMode(this.fullScreen);
                
                return;
            }
            
            if(command == weekAheadCommand)
            {
                this.todayList.showWeekAhead();
                return;
            }
        }
    }
    
    // изменение размера холста
    public final void sizeChanged(int w, int h)
    {
        // The new size is stored first because applyBackground and updateVisibleRange both read
        // these fields; a background error is ignored so the list layout still updates.
        this.canvasWidth = w;
        this.canvasHeight = h;
        
        try
        {
            this.applyBackground(this.settings);
        }
        
        catch (TodayException ex)
        {}
        
        // пересчет видимого диапазона
        this.updateVisibleRange(true);
        this.repaint();
    }

    // загрузка выбранного пользователем шрифта
    private void loadFont(Settings settings)
    {
        // The settings hold indices into the Settings face, style and size tables, not font
        // constants.
        this.font = Font.getFont(Settings.fontFaces[settings.fontFace],
                                 Settings.fontStyles[settings.fontStyle],
                                 Settings.fontSizes[settings.fontSize]);
        
        this.fontHeight = font.getHeight();
    }
    
    // обработка нажатия клавиш: перемещение курсора по элементам списка
    public final void keyPressed(int keyCode)
    {
        // The game action is read before the guards, but nothing happens while there are no items
        // or only the placeholder row.
        int gameAction = this.getGameAction(keyCode);
        
        if(this.items == null)
            return;
        
        if(this.items.length < 1)
            return;
        
        // если отображена только заглушка
        if(this.items.length == 1 && this.placeholderShown)
            return;
        
        // индекс первого выбираемого элемента
        int firstIndex = 0;
        
        // если отображена заглушка
        if(this.placeholderShown)
            firstIndex = 1;
        
        // With no selection, only UP, DOWN or FIRE act, and they select the first selectable row
        // instead of moving; browsing mode starts and setInstallMode swaps in the install command.
        if(this.selectedIndex == -1)
        {
        	// если нажатие не переместило курсор на новый элемент, обработка клавиши прерывается
        	if(gameAction != Canvas.DOWN && gameAction != Canvas.UP && gameAction != Canvas.FIRE)
                return;
            
            this.todayList.changeBrowsingMode(true);
            
            // курсор отсутствовал - выделяется первый элемент
            this.selectedIndex = firstIndex;
            this.items[this.selectedIndex].selected = true;
            
            this.setInstallMode(true);
            this.repaint();
            
            return;
        }
        
        if(gameAction == Canvas.DOWN)
        {
            // DOWN stops at the last row; while the new row is above bottomIndex, or the whole
            // list fits, only a repaint is needed. Reaching bottomIndex itself also scrolls, since
            // that row may be cut off: with bottomIndex 5 and overflow, moving to 5 makes it the
            // new bottom and the window is rebuilt upward from it.
            if(this.selectedIndex < this.items.length - 1)
            {
                this.items[this.selectedIndex].selected = false;
                ++this.selectedIndex;
                this.items[this.selectedIndex].selected = true;
                
                // если выделенный элемент остался в видимой области
                if(this.selectedIndex < this.bottomIndex || !this.itemsOverflow)
                {
                    this.repaint();
                    return;
                }
                
                // переустановка индексов видимости
                this.bottomIndex = this.selectedIndex;
                this.updateVisibleRange(false);
                this.repaint();
            }
            
            return;
        }
        
        if(gameAction == Canvas.UP)
        {
            // дальнейший переход наверх невозможен
            if(this.selectedIndex <= firstIndex)
                return;
            
            // UP stops at firstIndex; reaching topIndex also scrolls because the top row may be
            // partly above the screen with a negative scrollOffset. Selecting row 1 under the
            // placeholder restarts the window at 0 so the placeholder header stays visible.
            this.items[this.selectedIndex].selected = false;
            --this.selectedIndex;
            this.items[this.selectedIndex].selected = true;
            
            // если выделенный элемент остался в видимой области
            if(this.selectedIndex > this.topIndex)
            {
                this.repaint();
                return;
            }
            
            // переустановка индексов видимости
            // если выделен первый элемент после заглушки - начинаем с заглушки
            if(this.placeholderShown && this.selectedIndex == 1)
                this.topIndex = 0;
            
            // иначе начинаем с выделенного
            else
                this.topIndex = this.selectedIndex;
            
            this.updateVisibleRange(true);
            this.repaint();
            
            return;
        }
        
        // обработка клавиши "C" (удаление)
        if(keyCode == -8)
        {
            // Key code -8 deletes the selected entry; this point is reached only with a selection,
            // because the no-selection case returned earlier.
            this.todayList.delete(this.items[this.selectedIndex].entry);
            return;
        }
        
        // выбор или клавиша "3" - показ подробностей
        if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM3)
            this.todayList.showEventDetails(this.items[this.selectedIndex].entry);
    }
    
    // то же, что предыдущее, только для долгого нажатия клавиш.
    // чтобы курсор можно было перемещать, удерживая клавишу
    public final void keyRepeated(int keyCode)
    {
        // Only UP and DOWN repeat while held, so holding FIRE, 3 or the delete key does not repeat
        // their actions.
        int gameAction = this.getGameAction(keyCode);
        
        if(gameAction == Canvas.DOWN || gameAction == Canvas.UP)
            this.keyPressed(keyCode);
    }
    
    // дополнить поля элемента верхней датой, текущим временем и номером недели
    private void fillItem(long currTime, CalendarItem item)
    {
        // Fills the header row: showDate takes precedence and includes the weekday per
        // showWeekday; the weekday name alone is used only when the date is hidden.
        String topText = null;
        String clockText = null;
        String rightText = null;
    	
        // The time is set once and every formatter call below reads it.
        this.getFormatter().setTime(currTime);
        
        // если нужно показывать дату - заполняет первую строку
        if(this.settings.showDate)
            topText = this.getFormatter().formatDate(this.settings.showWeekday);
        
        // иначе, если нужно просто показывать название дня недели
        else if(this.settings.showWeekday)
            topText = this.getFormatter().getWeekdayName();
        
        // если нужно - заполняет текущее время
        if(this.settings.showClock)
            clockText = this.getFormatter().formatTime();
        
        if(this.settings.showWeekNumber)
            rightText = this.getFormatter().getWeekNumber();
        
        // Any text left null means that part of the header is not shown, depending on the
        // settings.
        item.setDetails(topText, clockText, rightText, true);
    }
    
    // загрузка элементов в список
    public final void loadItems(AgendaEntry firstEvent, int count, Settings settings) throws TodayException
    {
        // Background and font are reapplied from the given settings before the rows are built, and
        // the selection is dropped because the rows are rebuilt.
        this.applyBackground(settings);
        this.loadFont(settings);
        
        this.placeholderShown = false;
        
        // определение текущего времени, начала и конца сегодняшнего дня
        long currTime = System.currentTimeMillis();
        // Today is the range [dayStart, dayEnd), with dayEnd exactly 24 hours after the start that
        // TodayList reports.
        long dayStart = this.todayList.getTodayStart(currTime);
        long dayEnd = dayStart + 86400000L;
        
        // переменная-строитель текста элемента
        StringBuffer itemText = new StringBuffer();
        
        // создание массива записей
        this.items = new CalendarItem[count];
        this.selectedIndex = -1;
        
        AgendaEntry currEntry = firstEvent;
        
        // If the first entry starts at or after dayEnd, index 0 is reserved for a "no events"
        // placeholder, so count 3 with the first entry tomorrow gives 4 rows, and rows 1 to 3 hold
        // the entries; count 0 gives only the placeholder. The array created before this test is
        // replaced on every path.
        if(count > 0)
        {
            // если первое событие происходит не сегодня
            if(firstEvent.startTime >= dayEnd)
            {
                // отображаем заглушку, заранее создавая пространство под нее
                this.placeholderShown = true;
                this.items = new CalendarItem[count + 1];
            }
            
            // событие, действительно, сегодня
            else
                this.items = new CalendarItem[count];
        }
        
        else
        {
            // отображение заглушки
            this.placeholderShown = true;
            this.items = new CalendarItem[1];
        }
        
        // дата предыдущего элемента
        String lastItemDate = "";
        
        // currEntry advances after every row except the placeholder, so the chain starting at
        // firstEvent must reach at least count entries through nextEntry.
        for(int i = 0; i < this.items.length; i++)
        {
            // событие идет сейчас
            boolean inProgress = false;
            // событие уже закончилось
            boolean finished = false;
            // целодневное событие
            boolean allDay = false;
            // событие заканчивается в другой день
            boolean endsLater = false;
            // событие началось до сегодняшнего дня
            boolean startedBefore = false;
            
            CalendarItem currCalendarItem;
            
            // дата текущего элемента
            String text;
            
            // если нужно отобразить заглушку
            if(i == 0 && this.placeholderShown)
            {
                // The placeholder row has type -1, no entry and the disabled look; its text is
                // today's date, so the first entry after it gets a header only if its date
                // differs.
                currCalendarItem = new CalendarItem("Нет предстоящих событий", this.getWidth(), display, -1, settings, null);
                currCalendarItem.disabled = true;
                
                this.getFormatter().setTime(currTime);
                text = this.getFormatter().formatDate(settings.showWeekday);
                
                this.items[i] = currCalendarItem;
            }
            
            // если запись - событие
            else if(currEntry.kind == 1)
            {
                // время и дата окончания события
                this.getFormatter().setTime(currEntry.endTime);
                // The end time is formatted first and the start time second, so the formatter is
                // left at startTime, and isMidnight below tests the start.
                String endText = this.getFormatter().formatTime();
                String endDate = this.getFormatter().formatDate(true);
                
                // время и дата начала события
                this.getFormatter().setTime(currEntry.startTime);
                String startText = this.getFormatter().formatTime();
                // The start date with weekday is the grouping key compared with lastItemDate to
                // decide where a date header goes.
                text = this.getFormatter().formatDate(true);
                
                // An event that has started is in progress while end >= now (and endsLater if it
                // runs past dayEnd), otherwise finished; one starting before dayStart is
                // startedBefore. A future event is endsLater only when its end date text differs
                // from its start date text.
                if(currEntry.startTime <= currTime)
                {
                    if(currEntry.startTime < dayStart)
                        startedBefore = true;
                    
                    if(currEntry.endTime >= currTime)
                    {
                        inProgress = true;
                        
                        if(currEntry.endTime >= dayEnd)
                            endsLater = true;
                    }
                    
                    else
                        finished = true;
                }
                
                else if(!text.equals(endDate))
                    endsLater = true;
                
                // определение, является ли событие целодневным
                long period = currEntry.endTime - currEntry.startTime;
                
                // All-day means a length of exactly 24 hours, or 24 hours minus one minute,
                // starting at midnight; for example 00:00 to 23:59 qualifies, and its time is then
                // left out.
                if((period == 86400000L || period == 86400000L - 60000L) && this.getFormatter().isMidnight())
                    allDay = true;
                
                // The shared itemText buffer builds the row label; summary goes first or last
                // depending on textBeforeTime, and the buffer is cleared at the end of each pass.
                if(settings.textBeforeTime)
                {
                    itemText.append(currEntry.summary);
                    itemText.append(' ');
                }
                
                // для нецелодневных событий добавляется время
                if(!allDay)
                {
                    // Layout is start text, '-', end text, then a space; an event started before
                    // today shows "->" in place of its start, and one ending after today or on a
                    // later date shows "->" in place of its end.
                    if(settings.showStartTime)
                    {
                        if(startedBefore)
                            itemText.append("->");
                        else
                            itemText.append(startText);
                    }
                    
                    // Zero-length events show no end part at all, whatever showEndTime says.
                    if(currEntry.startTime != currEntry.endTime && settings.showEndTime)
                    {
                        itemText.append('-');
                        
                        if(endsLater)
                            itemText.append("->");
                        else
                            itemText.append(endText);
                    }
                    
                    // The space separates the times from the summary; with textBeforeTime it is a
                    // trailing space, and nothing is added if no time was shown.
                    if(itemText.length() > 0)
                        itemText.append(' ');
                }
                
                if(!settings.textBeforeTime)
                    itemText.append(currEntry.summary);
                
                // CalendarItem gets type 0 for events, 1 for tasks and -1 for the placeholder; a
                // running event is highlighted and a finished one disabled, never both.
                currCalendarItem = new CalendarItem(itemText.toString(), this.getWidth(), display, 0, settings, currEntry);
                
                // идущее событие выделяется, закончившееся затеняется
                if(inProgress)
                    currCalendarItem.highlighted = true;
                
                else if(finished)
                    currCalendarItem.disabled = true;
                
                this.items[i] = currCalendarItem;
            }
            
            // если запись - задача
            else
            {
                // Tasks get no end time; AgendaEntry keeps their due date in startTime.
                if(settings.textBeforeTime)
                {
                    itemText.append(currEntry.summary);
                    itemText.append(' ');
                }
                
                // Tasks that are not overdue are grouped by due date; overdue tasks share one
                // fixed label, so consecutive overdue tasks sit under a single heading.
                if(!currEntry.overdue)
                {
                    this.getFormatter().setTime(currEntry.startTime);
                    
                    String startText = this.getFormatter().formatTime();
                    text = this.getFormatter().formatDate(true);
                    
                    if(settings.showStartTime)
                    {
                        itemText.append(startText);
                        itemText.append(' ');
                    }
                }
                
                // для просроченных задач
                else
                {
                    text = "Просроченные задачи";
                }
                
                if(!settings.textBeforeTime)
                    itemText.append(currEntry.summary);
                
                // A task whose due time is at or before now is drawn disabled, which includes
                // every overdue task built with a due date.
                currCalendarItem = new CalendarItem(itemText.toString(), this.getWidth(), display, 1, settings, currEntry);
                
                // затенение задач, срок которых наступил
                if(currEntry.startTime <= currTime)
                    currCalendarItem.disabled = true;
                
                this.items[i] = currCalendarItem;
            }

            // для событий, начавшихся до сегодняшнего дня, используется сегодняшняя дата
        	if(startedBefore)
            {
                // An event that started before today is grouped under today's date and, below,
                // gets no date header of its own.
                this.getFormatter().setTime(currTime);
                text = this.getFormatter().formatDate(true);
            }

            if(i == 0 && this.placeholderShown)
            {
                // The placeholder row always becomes the header row with date, clock and week
                // number.
                this.fillItem(currTime, currCalendarItem);
            }
            
            // проверка на смену даты
            else if(lastItemDate.compareTo(text) != 0)
            {
                // если это самая первая запись
                if(i == 0)
                {
                    // Without a placeholder, the first row becomes the header row whatever its
                    // date.
                    this.fillItem(currTime, currCalendarItem);
                }

                else if(!startedBefore)
                {
                    // A later row whose date differs from the previous row gets its date plus ':'
                    // as a heading; the week number comes from the formatter's current time, which
                    // is the entry's own start, and is skipped for overdue tasks whose time was
                    // never set.
                    currCalendarItem.setDate(text + ":", false);
                    
                    if(settings.showWeekNumber && !currEntry.overdue)
                        currCalendarItem.rightText = this.getFormatter().getWeekNumber();
                }
            }

            // запоминаем текущую дату для последующей проверки
            lastItemDate = text;
            
            // The buffer is reused for the next row; then currEntry moves on, except after the
            // placeholder, which consumes no entry.
            itemText.delete(0, itemText.length());
            
            // переход к следующей записи
            if(i != 0 || !this.placeholderShown)
                currEntry = currEntry.nextEntry;
        }
        
        // items always holds at least the placeholder here, so the window is always rebuilt from
        // row 0.
        if(this.items.length > 0)
        {
            // установка индексов видимости
            this.topIndex = 0;
            this.updateVisibleRange(true);
        }
        
        this.repaint();
    }
    
    // установка индексов видимости
    private void updateVisibleRange(boolean top)
    {
        // Does nothing before the first loadItems. In top mode rows are stacked down from
        // topIndex; otherwise rows are stacked up from bottomIndex starting at canvasHeight - 1
        // until the offset goes negative or row 0 is passed. For example, with height 320, rows of
        // 60 and bottomIndex 7, the offset falls 259, 199, 139, 79, 19, -41, so topIndex is 2 and
        // scrollOffset -41, leaving row 2 partly hidden; itemsOverflow is not changed in that
        // mode.
        if(this.items == null || this.topIndex == -1)
            return;
        
        // расчет от первого видимого элемента
        if(top)
        {
        	// When a row is selected and the list already overflowed, rows start at 0 without the
        	// top margin, so the moving window uses the full height.
        	int startOffset = 0;
        	
        	// если в списке что-то выбрано и список не помещается на экран - без отступа
            if(this.selectedIndex != -1 && this.itemsOverflow)
                startOffset = 0;
            
            // иначе - отступ из настроек
            else
                startOffset = this.settings.topMargin;
            
            // Rows are added until the running height reaches canvasHeight; the row that crosses
            // the edge is still included and sets itemsOverflow. With height 320, topMargin 20 and
            // rows of 60, the height runs 80, 140, 200, 260, 320, so five rows are shown and
            // bottomIndex is topIndex + 4.
            int currHeight = startOffset;
            
            // сброс признака переполнения
            this.itemsOverflow = false;
            
            // цикл продолжается до тех пор, пока не превышена высота холста
            int i;
            
            for(i = this.topIndex; i < this.items.length && currHeight < this.canvasHeight; i++)
            {
                currHeight += this.items[i].totalHeight;
                
                // если элемент вышел за нижнюю границу холста
                if (currHeight >= this.canvasHeight)
                    this.itemsOverflow = true;
            }
            
            // установка положения отрисовки первого (видимого) элемента
            this.scrollOffset = startOffset;
            
            // последний видимый элемент
            this.bottomIndex = i - 1;
        }
        
        else
        // расчет от последнего видимого элемента
        {
            // отрисовка идет от нижнего края холста
            int startOffset = this.canvasHeight - 1;
                        
            // начинаем с последнего видимого
            int i = this.bottomIndex;
            
            // цикл "снизу вверх", пока есть место на холсте
            while(startOffset >= 0)
            {
                // отнимаем от текущей Y-координаты высоту элемента
            	startOffset -= this.items[i].totalHeight;
                
                // если вышли за границу массива
                if(--i < 0)
                    break;
            }
            
            // смещение первого видимого элемента
            this.scrollOffset = startOffset;

            // первый видимый на единицу дальше последнего невидимого
            this.topIndex = i + 1;
        }
    }
    
    // показ экрана
    public final void show()
    {
        // Makes this canvas the current screen of the application's Display.
        Display.getDisplay(this.todayList).setCurrent(this);
    }
    
    // отрисовка
    public final void paint(Graphics graphics)
    {
        // закрашивание бэкграунда
        int backgroundColor = this.display.getColor(Display.COLOR_BACKGROUND);
        
        // The size is refreshed on every paint, but the visible window is recomputed only by
        // updateVisibleRange, so it can lag until sizeChanged runs.
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
        
        // Drawing order is the theme background color, then the image, then the rows, then the
        // stop icon at the top right, 5 pixels from the edge and fontHeight down, whenever a row
        // is selected.
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        
        if(background != null)
            graphics.drawImage(this.background, this.backgroundX, this.backgroundY, Graphics.TOP | Graphics.LEFT);
        
        // текущая координата Y
        int currY = this.scrollOffset;
        
        // если задан видимый диапазон и массив существует
        if(this.items != null && this.topIndex != -1)
        {
            // отрисовка всех видимых элементов
            for(int j = this.topIndex; j <= this.bottomIndex; j++)
            {
                // Rows are stacked from scrollOffset downward; a negative offset leaves the top
                // row partly off the canvas.
                this.items[j].paint(graphics, 0, currY);
                currY += this.items[j].totalHeight;
            }
        }
        
        // если курсор в теле списка - отрисовка знака "стоп"
        if(this.selectedIndex != -1)
            graphics.drawImage(loadStopIcon(), this.canvasWidth-stopIconWidth - 5, this.fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * true swaps minimize for back; false restores minimize and nulls backCommand, which
     * setInstallMode reads to know which of the two is on screen.
     */
    public final void setDetailMode(boolean detailMode)
    {
        if(detailMode)
        {
            removeCommand(getMinimizeCommand());
            addCommand(getBackCommand());
        }
        else
        {
        	removeCommand(getBackCommand());
            addCommand(getMinimizeCommand());
            backCommand = null;
        }
    }

    /**
     * Install replaces whichever of minimize or back is showing, judged by backCommand being null;
     * leaving restores that command and nulls installCommand. setDetailMode must have run first so
     * that backCommand reflects the screen.
     */
    public final void setInstallMode(boolean isInstall)
    {
        if(isInstall)
        {
        	if(backCommand == null)
                removeCommand(getMinimizeCommand());
            else
                removeCommand(getBackCommand());
            
            addCommand(getInstallCommand());
        }
        
        else
        {
        	removeCommand(getInstallCommand());
            
            if(backCommand == null)
                addCommand(getMinimizeCommand());
            else
                addCommand(getBackCommand());
            
            installCommand = null;
        }
    }
    
    // обновление текущего времени на экране
    public final void updateTodayLabel()
    {
        // Only the clock of row 0 is refreshed, and that is the header row filled by fillItem in
        // loadItems; the rest of the list stays as built.
        this.getFormatter().setTime(System.currentTimeMillis());
        String clockText = this.getFormatter().formatTime();
        if(this.items != null)
            this.items[0].clockText = clockText;
        
        this.repaint();
    }
    
}
