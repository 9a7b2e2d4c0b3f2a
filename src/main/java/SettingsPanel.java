/**
 * Shows and edits the auto-delete item filter settings across two tabs of rows. open() loads the
 * config from ConfigStore, marks editing as active and installs three command buttons whose ids
 * 1–3 come back through onAction. update() runs each frame, and render() draws the panel. Both
 * first call layout(), which recomputes the panel and list geometry that the drawing and hit tests
 * share. Text rows open an input dialog whose Set button reports id 20, and save() writes the
 * config back and closes the panel. open() must run first, because settings stays null until it
 * does.
 */
public final class SettingsPanel implements ActionListener {
    /**
     * Cast to MenuScreen whenever command buttons are installed or polled, so the host must also
     * be a MenuScreen.
     */
    private final Controller host;
    // editIndex encodes the edited row as tab * 20 + cursor
    private int tab, cursor, editIndex, panelX, panelY, panelW, panelH, listX, listY, listW, listH;
    private final ScrollList list = new ScrollList();
    /**
     * Fetched fresh on each open() and changed in place by the editing methods.
     */
    private ItemFilterConfig settings;

    public SettingsPanel(Controller host) { this.host = host; }

    public void open() {
        settings = ConfigStore.get();
        settings.reset();
        tab = cursor = 0;
        list.reset();
        ConfigStore.setEditing(true);
        Controller.settingsOpen = true;
        // Screens narrower than 240 pixels get the shortened help label.
        int w = GameCanvas.screenWidth;
        ((MenuScreen) host).leftCommand = new Button(w < 240 ? "H.dẫn" : "Hướng dẫn", this, 1, null);
        ((MenuScreen) host).centerCommand = new Button("Lưu", this, 2, null);
        ((MenuScreen) host).rightCommand = new Button("Đóng", this, 3, null);
        GameCanvas.repaint();
    }

    private void close() {
        Controller.settingsOpen = false;
        ConfigStore.setEditing(false);
        host.closeMenu();
        GameCanvas.repaint();
    }

    /**
     * Ids 1–3 come from the command buttons and id 20 from the dialog's Set button built in
     * startEdit(); any other id is ignored.
     */
    public void onAction(int id, Object d) {
        if (id == 1) { showHelp(); return; }
        if (id == 2) { save(); return; }
        if (id == 3) { close(); return; }
        if (id == 20) {
            String v = GameCanvas.inputDialog.textField.getText();
            // Example: tab 1, cursor 3 is stored as 23, which decodes to t=1, p=3 and so writes
            // weaponLevels.
            int t = editIndex / 20, p = editIndex % 20;
            if (t == 0) {
                int x;
                // Unparsable input becomes -1, which is below both lower bounds, so it ends in the
                // range alert.
                try { x = Integer.parseInt(v); } catch (Exception e) { x = -1; }
                // Only rows 3 and 5 are text rows on tab 0, so p==3 is the free-slot threshold
                // (0–120) and anything else is the stone level (1–12).
                int lo = p == 3 ? 0 : 1, hi = p == 3 ? 120 : 12;
                // On rejection the dialog closes and the setting keeps its old value.
                if (x < lo || x > hi) { GameCanvas.hideInput(); GameCanvas.showAlert(new StringBuffer("Giá trị phải từ ").append(lo).append(" đến ").append(hi).append(".").toString()); return; }
                if (p == 3) settings.freeSlotThreshold = x; else settings.maxStoneLevel = x;
            } else {
                String l;
                try { l = ItemFilterConfig.normalizeLevels(v); } catch (IllegalArgumentException e) { GameCanvas.hideInput(); GameCanvas.showAlert(e.getMessage()); return; }
                // Rows 1, 3 and 5 map to the equipment, weapon and other level strings.
                if (p == 1) settings.equipLevels = l; else if (p == 3) settings.weaponLevels = l; else settings.otherLevels = l;
            }
            GameCanvas.hideInput();
        }
    }

    private void save() {
        try {
            settings.reset();
            // Set to true on every save, whatever it held before.
            settings.useIncludeList = true;
            // The Del and Throw lists are read back from the store just before storing, so
            // the saved config carries the lists as they stand now.
            settings.deleteIds = ConfigStore.read(ConfigKeys.DELETE_IDS);
            settings.throwIds = ConfigStore.read(ConfigKeys.THROW_IDS);
            // If store() throws, the catch runs, the panel stays open and an alert shows the
            // exception message or a fallback text.
            ConfigStore.store(settings); AirUnit.refresh(); close();
            Controller.showMessage("Đã lưu bộ lọc tự động xóa đồ.");
        } catch (Exception e) { GameCanvas.showAlert(e.getMessage() == null ? "Không lưu được cấu hình." : e.getMessage()); }
    }

    /**
     * Tab 0 has 12 rows (labels 0–11) and tab 1 has 6.
     */
    private int rowCount() { return tab == 0 ? 12 : 6; }

    /**
     * Example: on a 400-pixel-wide screen, panelW = 392, which is clamped to 360, so panelX = 20.
     * A width under 168 falls back to the full screen width, and the height is treated the same
     * way with 380 and 150. The list starts 59 px below the panel top, under the title and tabs,
     * and is at least one 27-px row tall.
     */
    private void layout() {
        panelW = GameCanvas.screenWidth - 8;
        if (panelW > 360) panelW = 360;
        if (panelW < 168) panelW = GameCanvas.screenWidth;
        panelH = GameCanvas.screenHeight - MenuScreen.commandBarHeight - 8;
        if (panelH > 380) panelH = 380;
        if (panelH < 150) panelH = GameCanvas.screenHeight - MenuScreen.commandBarHeight;
        panelX = (GameCanvas.screenWidth - panelW) / 2;
        panelY = (GameCanvas.screenHeight - MenuScreen.commandBarHeight - panelH) / 2;
        if (panelY <= 0) panelY = 1;
        listX = panelX + 5; listY = panelY + 59; listW = panelW - 10; listH = panelH - 64;
        if (listH < 27) listH = 27;
        list.setup(rowCount(), 27, listX, listY, listW, listH, true, 1);
    }

    public void update() {
        layout();
        // Command keys are checked before anything else, and key() consumes them, so a save or
        // close returns before the list is touched.
        if (key(((MenuScreen) host).leftCommand, 12)) { showHelp(); return; }
        if (key(((MenuScreen) host).centerCommand, 5)) { save(); return; }
        if (key(((MenuScreen) host).rightCommand, 13)) { close(); return; }
        // The else-if chain handles at most one navigation key per frame: 1/3 switch tabs, 0 edits
        // a text row, 2/8 move and 4/6 adjust.
        if (GameCanvas.keyDown[1] || GameCanvas.keyDown[3]) setTab(tab == 0 ? 1 : 0);
        else if (GameCanvas.keyDown[0] && isTextRow()) { startEdit(); return; }
        else if (GameCanvas.keyDown[2]) moveCursor(-1);
        else if (GameCanvas.keyDown[8]) moveCursor(1);
        else if (GameCanvas.keyDown[4]) adjustValue(-1);
        else if (GameCanvas.keyDown[6]) adjustValue(1);
        if (GameCanvas.pointerDown && GameCanvas.clicked) {
            // Same geometry as the tabs drawn in render(); the right tab takes the remainder, so
            // odd widths leave no gap.
            int tabY = panelY + 27;
            int leftW = (panelW - 10) / 2;
            if (GameCanvas.hit(panelX + 5, tabY, leftW, 25)) { setTab(0); clearPointer(); return; }
            if (GameCanvas.hit(panelX + 5 + leftW, tabY, panelW - 10 - leftW, 25)) { setTab(1); clearPointer(); return; }
        }
        ListClick lc = list.getClick();
        // The bound check drops clicks on indexes past the current tab's row count.
        if (lc.clicked && lc.index >= 0 && lc.index < rowCount()) {
            cursor = lc.index;
            // A tap on the "?" button at the right edge of the row opens the help
            if (GameCanvas.pointerX >= listX + listW - 27) showHelp(); else if (isTextRow()) startEdit(); else adjustValue(1);
            // Consumes the tap so it is not handled again.
            GameCanvas.pendingClick = false;
        }
        list.update(); GameCanvas.repaint();
    }

    /**
     * Wraps at both ends: moving up from row 0 on tab 0 lands on row 11, and the list scrolls to
     * that row's offset of cursor * 27.
     */
    private void moveCursor(int d) {
        cursor += d;
        if (cursor < 0) cursor = rowCount() - 1;
        if (cursor >= rowCount()) cursor = 0;
        list.scrollTo(cursor * 27);
    }

    private static void clearPointer() { GameCanvas.clicked = false; GameCanvas.pendingClick = false; }

    /**
     * True when either the key slot is down or the button is pressed. A press also clears that
     * key, the click flag and the touch focus.
     */
    private static boolean key(Button b, int k) {
        boolean p = GameCanvas.keyDown[k] || MenuScreen.isPressed(b);
        if (p) { GameCanvas.keyDown[k] = false; GameCanvas.clicked = false; TouchHandler.focusedIndex = -1; }
        return p;
    }

    /**
     * Selecting the current tab changes nothing; a real switch resets the cursor and scroll.
     */
    private void setTab(int t) { if (tab != t) { tab = t; cursor = 0; list.reset(); } }

    /**
     * Both flags map to 0 ("AK + TS"), useTanSat alone to 1 ("AK"), and every other combination,
     * including both off, to 2 ("TÀN SÁT").
     */
    private int getRemoveMode() {
        if (settings.useTanSat && settings.useTanSatOther) return 0;
        if (settings.useTanSat) return 1;
        return 2;
    }

    // Wraps around: below the minimum gives the maximum and vice versa
    private static int wrap(int v, int a, int b) { return v < a ? b : (v > b ? a : v); }

    /**
     * Toggles ignore the direction d, text rows on tab 1 do nothing here, and rows 9–11 on tab 0
     * have no case.
     */
    private void adjustValue(int d) {
        if (tab == 1) {
            if (cursor == 0) settings.useEquipLevel=!settings.useEquipLevel;
            else if(cursor==2) settings.useWeaponLevel=!settings.useWeaponLevel;
            else if(cursor==4) settings.useOtherLevel=!settings.useOtherLevel;
            return;
        }
        switch(cursor){
            case 0: settings.enabled=!settings.enabled; break;
            case 1:
                // Example: from mode 1 with d=+1, mode becomes 2, which clears useTanSat and sets
                // useTanSatOther; from mode 0 with d=-1, it wraps to 2.
                int mode = getRemoveMode() + d;
                if (mode < 0) mode = 2;
                if (mode > 2) mode = 0;
                settings.useTanSat = (mode == 0 || mode == 1);
                settings.useTanSatOther = (mode == 0 || mode == 2);
                break;
            case 2: settings.onlyWhenNearlyFull=!settings.onlyWhenNearlyFull; break;
            // Wraps at the ends: freeSlotThreshold 120 + 1 becomes 0, and at row 5 maxStoneLevel 1 - 1
            // becomes 12.
            case 3: settings.freeSlotThreshold=wrap(settings.freeSlotThreshold+d,0,120); break;
            case 4: settings.deleteStones=!settings.deleteStones; break;
            case 5: settings.maxStoneLevel=wrap(settings.maxStoneLevel+d,1,12); break;
            case 6: settings.allowLocked=!settings.allowLocked; break;
            case 7: settings.allowUpgraded=!settings.allowUpgraded; break;
            case 8: settings.allowExpiring=!settings.allowExpiring; break;
        }
    }

    private boolean isTextRow() { return (tab==0&&(cursor==3||cursor==5)) || (tab==1&&(cursor==1||cursor==3||cursor==5)); }
    private void startEdit() {
        // cursor never exceeds 11, which is below 20, so onAction's division and remainder recover
        // the tab and row.
        editIndex = tab * 20 + cursor;
        // The mode passed to showInput is 1 for the numeric rows of tab 0 and 0 for the level
        // strings.
        int m = tab == 0 ? 1 : 0;
        String h = tab == 0 ? new StringBuffer("Nhập ").append(getLabel(cursor)).toString() : "Nhập level 0-120; ví dụ 12-43;44-99";
        GameCanvas.inputDialog.showInput(h, new Button("Đặt", this, 20, null), m);
        if (tab == 0) GameCanvas.inputDialog.textField.setText(String.valueOf(cursor == 3 ? settings.freeSlotThreshold : settings.maxStoneLevel));
        else GameCanvas.inputDialog.textField.setText(getText(cursor));
    }
    /**
     * Any index other than 1 or 3 returns otherLevels.
     */
    private String getText(int i) { return i == 1 ? settings.equipLevels : (i == 3 ? settings.weaponLevels : settings.otherLevels); }
    private boolean hasToggle(int i) { if(tab==1) return i==0||i==2||i==4; return i==0||i==2||i==4||i==6||i==7||i==8; }
    /**
     * Rows without a toggle always read as unchecked.
     */
    private boolean isChecked(int i){ if(tab==1) return i==0?settings.useEquipLevel:(i==2?settings.useWeaponLevel:(i==4&&settings.useOtherLevel)); return i==0?settings.enabled:(i==2?settings.onlyWhenNearlyFull:(i==4?settings.deleteStones:(i==6?settings.allowLocked:(i==7?settings.allowUpgraded:(i==8&&settings.allowExpiring))))); }
    /**
     * i must be below rowCount(), or the array index throws.
     */
    private String getLabel(int i) { if(tab==1) return new String[]{"Xóa TB theo level","Level TB cần xóa","Xóa vũ khí theo level","Level vũ khí cần xóa","Xóa TB khác/thú","Level TB khác/thú"}[i]; return new String[]{"Bật tự động xóa đồ","Chạy trong","Chỉ khi gần đầy","Còn số ô trống","Tự xóa đá","Xóa đá cấp <=","Cho xóa đồ khóa","Cho xóa đồ đã +","Cho xóa đồ có hạn","Del/Throw ưu tiên tuyệt đối","Số ID Item Del","Số ID Item Throw"}[i]; }

    public void render(ScaledGraphics g) {
        // Drawing starts from an untranslated full-screen clip. The title is centred only when the
        // panel is at least 260 wide, and only then is the on/off status shown.
        layout(); g.translate(-g.getOffsetX(), -g.getOffsetY()); g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Drawing.drawPanel(panelX, panelY, panelW, panelH, g);
        Fonts.headerFont.drawString(g, "BỘ LỌC TỰ ĐỘNG XÓA ĐỒ", panelW < 260 ? panelX + 7 : panelX + panelW / 2, panelY + 7, panelW < 260 ? 0 : 2);
        if (panelW >= 260) (settings.enabled?Fonts.statusOnFont:Fonts.statusOffFont).drawString(g, settings.enabled?"ĐANG BẬT":"ĐANG TẮT", panelX + panelW - 8, panelY + 8, 1);
        int ty = panelY + 27, tw = (panelW - 10) / 2;
        drawTab(g, panelX + 5, ty, tw, "CHUNG", tab==0);
        drawTab(g, panelX + 5 + tw, ty, panelW - 10 - tw, "XÓA THEO LEVEL", tab==1);
        list.render(g);
        for (int i = 0; i < rowCount(); i++) {
            // e is false for rows whose controlling toggle is off, such as row 3 without
            // onlyWhenNearlyFull or tab 1 row 1 without useEquipLevel. Such rows are drawn greyed
            // but can still be edited.
            int ry = listY + i * 27; boolean e = !((tab==0&&i==3&&!settings.onlyWhenNearlyFull)||(tab==0&&i==5&&!settings.deleteStones)||(tab==1&&i==1&&!settings.useEquipLevel)||(tab==1&&i==3&&!settings.useWeaponLevel)||(tab==1&&i==5&&!settings.useOtherLevel));
            if (i == cursor) { g.setColor(0x704022); g.fillRect(listX+1, ry+1, listW-2, 25); }
            g.setColor(i == cursor ? 0xffcc88 : 0x7e7e7e); g.drawLine(listX+2, ry+27-1, listX+listW-3, ry+27-1);
            int tx = listX + 7;
            if (hasToggle(i)) { boolean c=isChecked(i); g.setColor(0xffffff); g.fillRect(listX+6, ry+7, 12, 12); g.setColor(c?0x32cd32:0x707070); g.drawRect(listX+6, ry+7, 12, 12); if(c){g.drawLine(listX+8,ry+13,listX+11,ry+16);g.drawLine(listX+11,ry+16,listX+16,ry+9);} tx+=17; }
            (e?Fonts.labelFont:Fonts.disabledFont).drawString(g,getLabel(i),tx,ry+7,0);
            // Rows 10 and 11 read the Del and Throw ID lists from the store on every frame to show
            // their counts; row 9 always shows "100%".
            String v = hasToggle(i)?(isChecked(i)?"BẬT / XÓA":"TẮT / GIỮ"):(tab==1?(getText(i)==null||getText(i).length()==0?"CHƯA NHẬP":getText(i)):(i==1?(getRemoveMode()==0?"AK + TS":(getRemoveMode()==1?"AK":"TÀN SÁT")):(i==3?String.valueOf(settings.freeSlotThreshold):(i==5?String.valueOf(settings.maxStoneLevel):(i==9?"100%":(i==10?String.valueOf(ConfigStore.read(ConfigKeys.DELETE_IDS).length):String.valueOf(ConfigStore.read(ConfigKeys.THROW_IDS).length)))))));
            // The value column is half the list width minus 18, but never under 38 px.
            int vw=listW/2-18; if(vw<38) vw=38;
            // Characters are dropped from the end until the text plus "..." fits, keeping at least
            // one character.
            if(Fonts.valueFont.width(v)>vw){String ellipsis="...";while(v.length()>1&&Fonts.valueFont.width(new StringBuffer().append(v).append(ellipsis).toString())>vw)v=v.substring(0,v.length()-1);v=new StringBuffer().append(v).append(ellipsis).toString();}
            (e?Fonts.valueFont:Fonts.disabledFont).drawString(g,v,listX+listW-29,ry+7,1);
            // The "?" button sits 23 px from the right edge, inside the 27-px strip that update()
            // treats as a help tap.
            g.setColor(i==cursor?0xffcc88:0x522719); g.fillRoundRect(listX+listW-23,ry+4,18,18,5,5); g.setColor(0xffffff); g.drawRoundRect(listX+listW-23,ry+4,18,18,5,5); Fonts.iconFont.drawString(g,"?",listX+listW-14,ry+7,2);
        }
        // Restores the untranslated full-screen clip, undoing any offset left by the list's own
        // drawing.
        g.translate(-g.getOffsetX(), -g.getOffsetY()); g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private static void drawTab(ScaledGraphics g,int x,int y,int w,String s,boolean a){g.setColor(a?0x923c04:0x4e3d2e);g.fillRoundRect(x,y,w,24,6,6);g.setColor(a?0xffcc88:0xa08c82);g.drawRoundRect(x,y,w,24,6,6);(a?Fonts.headerFont:Fonts.labelFont).drawString(g,s,x+w/2,y+7,2);}

    /**
     * The odd rows of tab 1 share the level-syntax text, and tab 0 row 11 falls to the default
     * case. Every message gets the same closing note on matching and on the keys.
     */
    private void showHelp() {
        String t;
        if (tab == 1) {
            if (cursor == 0) t="Bật để xóa nón, áo, quần, găng, giày, dây chuyền, nhẫn, ngọc bội và bùa có level khớp ô bên dưới. Không gồm vũ khí.";
            else if (cursor == 2) t="Bật để chỉ xóa vũ khí có level khớp ô Level vũ khí cần xóa.";
            else if (cursor == 4) t="Bật để xóa trang bị đặc biệt hoặc thú có level khớp ô bên dưới.";
            else t="Nhập level từ 0 đến 120. Một số như 12 chỉ khớp level 12. Khoảng 12-43 khớp từ 12 đến 43. Nhiều điều kiện cách nhau bằng dấu ;, ví dụ 12-43;44-99;100-120.";
        } else switch (cursor) {
            case 0:t="Bật/tắt toàn bộ bộ lọc tự động xóa đồ.";break;
            case 1:t="Chọn chạy khi dùng AK, Tàn sát hoặc cả hai.";break;
            case 2:t="Tắt: kiểm tra mọi lúc. Bật: bắt đầu khi số ô trống nhỏ hơn hoặc bằng ngưỡng, sau đó dọn hết vật phẩm khớp.";break;
            case 3:t="Ngưỡng hành trang gần đầy. Chạm dòng để nhập từ 0 đến 120.";break;
            case 4:t="Tự xóa đá thường từ cấp 1 đến cấp tối đa đã đặt.";break;
            case 5:t="Chạm dòng để nhập cấp đá tối đa từ 1 đến 12.";break;
            case 6:t="Chỉ áp dụng cho luật tự động. Item Del/Throw vẫn ưu tiên tuyệt đối dù vật phẩm khóa.";break;
            case 7:t="Chỉ áp dụng cho luật tự động. Tắt để giữ mọi trang bị đã nâng cấp.";break;
            case 8:t="Chỉ áp dụng cho luật tự động. Tắt để giữ vật phẩm có hạn.";break;
            case 9:t="ID có trong Item Del luôn dùng DEL; nếu đồng thời có trong Throw thì Del được ưu tiên. ID chỉ có trong Throw luôn bị vứt.";break;
            case 10:t="Dùng giao diện Item Del có sẵn để thêm hoặc bỏ ID.";break;
            default:t="Dùng giao diện Item Throw có sẵn để thêm hoặc bỏ ID.";break;
        }
        GameCanvas.showAlert(new StringBuffer().append(t).append("\n\nChỉ nhóm đang BẬT và có level khớp mới bị xóa. Không khớp Item Del/Throw hoặc luật tự động thì luôn GIỮ.").append("\n\nPhím 1/3 đổi tab; 0 nhập/sửa; trái/phải bật hoặc tắt.").toString());
    }
}
