/*
 * Assembles a dictionary article as one HTML page, written piece by piece into a consumer, with a
 * text copy kept in a second consumer. doStart resets the buffers and style cache, writes the page
 * opening, the word script and the start of the style sheet, and registers a listener that interns
 * the style of each new block. doFinish then writes one CSS class per interned style and closes
 * the header. It adds the optional morphology, title and sound icon, and lets a
 * TranslationFormatter print the blocks before closing the body. setTranslateItem must be called
 * before translating, since both phases read the item, and the formatter is kept so
 * translateOnlyTable can reprint a table later.
 */
package com.evrivo.almawrid.arabic_english.translation.builder;

import android.content.Context;
import android.os.Build;

import com.evrivo.almawrid.arabic_english.Cache;
import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.almawrid.arabic_english.Dictionary;
import com.evrivo.almawrid.arabic_english.ITranslationProgress;
import com.evrivo.almawrid.arabic_english.Launcher;
import com.evrivo.almawrid.arabic_english.MorphoState;
import com.evrivo.almawrid.arabic_english.MorphologyTree;
import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.RegistrationHandler;
import com.evrivo.almawrid.arabic_english.EvriVoApplication;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.TranslationUtils;
import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.almawrid.arabic_english.WordItem;
import com.evrivo.almawrid.arabic_english.translation.BlockContainer;
import com.evrivo.almawrid.arabic_english.translation.StringBuilderTranslationConsumer;
import com.evrivo.almawrid.arabic_english.translation.TranslationConsumer;
import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;
import com.evrivo.almawrid.arabic_english.translation.formatter.BaseFormatter;
import com.evrivo.almawrid.arabic_english.translation.formatter.TranslationFormatter;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTree;
import com.evrivo.morphology.WordForm;

import java.util.List;

public class HtmlBuilder extends BaseBuilder {
	/**
	 * Side of the sound icon in CSS pixels before addHTMLHeaderEnd scales it by the font factor.
	 */
	private static final float SOUND_BASE_HEIGTH = 30;

	public enum FormattedMode {
		MODE_NORMAL,
		MODE_CUSTOM_FONT
	}
	
	/**
	 * Chosen again by selectFormattedMode at each start; MODE_CUSTOM_FONT adds an embedded font
	 * face to the style sheet.
	 */
	private FormattedMode mMode = FormattedMode.MODE_NORMAL;
	
	/**
	 * Receives the HTML page, which getHtmlResult reads back.
	 */
	private TranslationConsumer consumer;
	/**
	 * Receives the text copy returned by getTextResult.
	 */
	private TranslationConsumer consumerFlash;  
	/**
	 * Styles met during translation, each stored once; a style's index in this cache becomes its
	 * CSS class number.
	 */
	private Cache<TranslationStyledBlock.Style> styles;
	protected Launcher launcher;
	protected ITranslationProgress progressHandler;
	private WordItem item;
	/**
	 * Kept after doFinish so translateOnlyTable can reach its table provider; clean drops it.
	 */
	private BaseFormatter formatter;
	/**
	 * Morphology state read from the item at start: 1 puts morphology after the article, 5 puts it
	 * before, and any other value adds none.
	 */
	private int morphoState;
	/**
	 * Length limit taken from the item; 0 or less means doContinue applies no limit.
	 */
	private int maxWords = 0;
	
	public HtmlBuilder(RegistrationHandler registration, Context context) {
		super(registration, context);
		launcher = ((EvriVoApplication)context.getApplicationContext()).getLauncher();
	}

	public void setConsumer(TranslationConsumer consumer) {
		this.consumer = consumer;
	}
	
	public void setConsumerFlash(TranslationConsumer consumer) {
		this.consumerFlash = consumer;
	}
	
	@Override
	public void setProgressHandler(ITranslationProgress progressHandler) {
		this.progressHandler = progressHandler;
	}

	/**
	 * Item, for which start translation. Call before {@link #translate(sldInfo, sldTree, char[], int, int)} method
	 * @param item
	 */
	public void setTranslateItem(WordItem item) {
		this.item = item;		
	}

	/**
	 * Replaces any consumers set through the setters, so text they held is not part of the new
	 * page.
	 */
	private void init() {
		styles = new Cache<TranslationStyledBlock.Style>();
		consumer = new StringBuilderTranslationConsumer();
		consumerFlash = new StringBuilderTranslationConsumer();		
	}
	
	@Override
	protected boolean doStart(int chunksNum) {
		super.doStart(chunksNum);
		start();
		init();
				
		morphoState = item != null && item.getMorpho() != null ? item.getMorpho().getTranslationState() : 0;
		maxWords = item.getMaxChars();
		// Only the opening is written here; the style tag stays open until doFinish, because CSS
		// classes can't be written until all blocks exist.
		addHTMLHeaderStart(false);
		progress(chunksNum);
		
		// States 1 and 5 intern the two morphology styles now, so their classes are in the CSS
		// written before the morphology blocks are printed.
		if (!item.isAdditionalInfo() && !item.isIgnoreMorpho()) {
			switch (morphoState) {
				case 1:
				case 5:
					addMorphologyHeader();
					break;
				default:
					break;
			}
		}

		// Every block created during translation has its style interned, which fills the cache
		// that addCSSHeader turns into classes.
		setBlockCreatedListener(new IBlockCreated() {
			@Override
			public void onNewBlock(TranslationStyledBlock block) {
				styles.intern(block.mStyle);
			}
		});

		return true;
	}
	
	@Override
	protected boolean doContinue(sldTree tree, char[] word, BlockContainer container) {
		// Example: with maxWords 500 and 520 characters collected, the base step is skipped and
		// true is returned; with maxWords 0 the base step always runs.
		return maxWords > 0 ? (container.getCurrentLength() < maxWords ? super.doContinue(tree, word, container) : true) : super.doContinue(tree, word, container);
	}

	@Override
	protected boolean doFinish(sldInfo info, BlockContainer container) {
		super.doFinish(info, container);

		// CSS is written only here, after all blocks exist, because the class list comes from
		// styles interned while the blocks were created.
		addCSSHeader();
		addHTMLHeaderEnd();

		if (!item.isAdditionalInfo()) {
			if (!item.isIgnoreMorpho()) {
				switch (morphoState) {
					case 5:
						// State 5 puts morphology ahead of the title and article; state 1 is
						// handled after the blocks below.
						addMorphology(item);
						break;
					default:
						break;
				}
			}

			
			if (item.isShowTitle()) {
				String title = prepareTitle(info);
				addTitle(title);
			}
			
			// A value of -1 means the article has no sound, so no icon is added.
			int soundId = item == null ? -1 : item.getSoundIdForArticle();
			if (soundId != -1)
				addSound(item.getDictId(), soundId);
		}
		// Tables are kept hidden in the article; translateOnlyTable later shows one of them.
		formatter = new TranslationFormatter(this, container);
		
		((TranslationFormatter)formatter).setTableState(TranslationFormatter.TableState.GONE);
		((TranslationFormatter)formatter).splitBlocks();

		formatter.printBlocks();

		if (morphoState == 1 && !item.isAdditionalInfo() && !item.isIgnoreMorpho()) {
			addMorphology(item);
		}
		
		addHTMLBodyEnd();
		((TranslationFormatter)formatter).printOnlyText();
		finish();
		return true;
	}

	/**
	 * Must run before addHTMLHeaderEnd, which reads the formatted mode chosen here.
	 */
	protected void start() {
		if (progressHandler != null) {
			progressHandler.start();
			progressHandler.setTranslationTarget(this);
		}
		selectFormattedMode();
	}
	
	protected void finish() {
		if (progressHandler != null) {
			progressHandler.finish();
		}
	}

	protected void progress(int chunksNum) {
		if (progressHandler != null) {
			progressHandler.setChunksToGo(chunksNum);
		}
	}

	public void appendToBuffer(String word) {
		consumer.consume(word);
	}

	public void appendToBufferFlash(String word) {
		consumerFlash.consume(word);
	}

	/**
	 * Classes are written in the cache's list order, so each class number equals the style's
	 * index; the third style becomes .S2.
	 */
	private void addCSSHeader() {
		List<TranslationStyledBlock.Style> listStyles = styles.values();
		final int size = listStyles.size();
		for (int i = 0; i < size; i++) {
			final TranslationStyledBlock.Style style = listStyles.get(i);
			writeStyle(style, i);
		}
	}

	public int getStyleId(TranslationStyledBlock.Style style) {
		return styles.getId(style);
	}

	/**
	 * Links are refused for any block that is not plain text, and for text in language 4 or 11,
	 * for language 1 when the dictionary has no pair, for additional-info items, and for items
	 * without link support.
	 */
	public boolean isAllowLink(TranslationStyledBlock block) {
		boolean disallowLink = true;
		if (block.isText
				&& block.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypeText) {
			disallowLink = block.mLanguage == 4
					|| block.mLanguage == 11
					|| (block.mLanguage == 1 && !getDictionary().hasPair())
					|| item.isAdditionalInfo()
					|| !item.isSupportLink();
		}
		return !disallowLink;
	}

	private void writeStyle(TranslationStyledBlock.Style style, int num) {
		appendToBuffer(".S");
		appendToBuffer(String.valueOf(num));
		appendToBuffer(" ");
		appendToBuffer(style.toString());
		appendToBuffer("\n");
	}
	
	/**
	 * Adds the script function g(w, l) that opens word w of language l
	 * in the current dictionary.
	 */
	private void addWordsScript() {
		appendToBuffer("<script>function g(w,l){var d=");
		appendToBuffer(String.valueOf(getDictionary().getId()));
		appendToBuffer(";window.location='dict:/' + d +'?lang=' + l + '#' + w;}</script>");
	}
	
	/**
	 * Opens the style sheet without closing it, so addHTMLHeaderEnd must follow after any CSS
	 * classes; a registration page leaves out the word script and the link colour rule.
	 */
	protected void addHTMLHeaderStart(boolean isRegistration) {
		appendToBuffer("<HTML>\n");
		if (!isRegistration)
			addWordsScript();
		
		appendToBuffer("<style>\n");

		if (!isRegistration)
			appendToBuffer("a {\n color: #000000;\n text-decoration: none;\n}\n");
	}

	protected void addHTMLHeaderEnd() {
		appendToBuffer("div.line {\n   border-width: 6px 6px 6px 6px;\n   max-width: 100%\n}\n\n");
				
		appendToBuffer("div.line.title {\n");
			appendToBuffer("  border-width: 6px 6px 6px 6px;\n");
			appendToBuffer("  -webkit-border-image: url('");
				appendToBuffer("data:image/png;base64,");
				appendToBuffer("iVBORw0KGgoAAAANSUhEUgAAABQAAAAnCAYAAAAPZ2gOAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAHBSURBVHja7JdLLwNRFMfPfbRTivFINK0iyNhYiUjsSCQW1tZ2NpY+gq/hK/gEEgs7ImLBqp7R0pAI1U7MdHrvdc5UhUWlWss5d/7zODnnl/vY/Icdnd0BxvTTY3EDteC9e7ZStRi0EELIINGVKA2n0oeoHUzlJN4Gb64utqtBsDQx6Qwlk0kZi7XEgyAIwHXdWqGQd9xKZXRiytmUt9eX64nunlUnO9JLRQaltQETvjUPhkNICbZtS1QqX7hfJRZ/KZW2RjKZXm0MKAQppfGpQ+hvopp6LX5jLzGIJe3+gXQ4F0waA38O89XEgFhSciFNO6Qf0PpmEYvjhOG/glic9r7TGX4tHS8O/xwRMAJGwAgYASNgBOwEaD49V+e+gcQbbqoT90C9DQ4PajiqVTC6fY9DvcQgFi+Xy8ee70EVE7oNKPVQLzGIxc5zeZG7unPj8bhlJSyIxyzgnAPjLPR8zfbLhEtEWOCD7/kE9aenxpJyxsmq55fS+EPx6dT33tNCCOAoxnhTW0x22Bh0uUqhi1UIrRUz6eFZYrHvh7F3cDL/+lZZ01oto8O3flsq/in4nIv9/r6e3ZXFueNG/kOAAQCrsxKgdYqGXAAAAABJRU5ErkJggg==");
				appendToBuffer("') 6 6 6 6;\n");
			appendToBuffer("  font: bold 12pt Droid, sanserif, sans;\n");
			appendToBuffer("  margin-left: auto;\n");
			appendToBuffer("  margin-right: auto;\n");
			appendToBuffer("  text-align: center;\n");
			appendToBuffer("  min-height: 22px;\n");
			appendToBuffer("  clear: both;\n");
		appendToBuffer("}\n\n");
		// Example: a font factor of 1.5 gives a 45px square icon, and the int cast drops any
		// fraction.
		int soundSize = (int) (SOUND_BASE_HEIGTH * Utils.getFontKoefficient());
		appendToBuffer("img.sound { float: right; margin:0px 0px 0px 2px; width: ");
			appendToBuffer(String.valueOf(soundSize));
			appendToBuffer("px; height: ");
			appendToBuffer(String.valueOf(soundSize));
		appendToBuffer("px;}\n\n");
		if (mMode == FormattedMode.MODE_CUSTOM_FONT) {
			// Embedding DejaVu Sans font face
			appendToBuffer("@font-face {");
			appendToBuffer("\tfont-family: 'DejaVu Sans';");
			appendToBuffer("\tsrc: url('file:///android_asset/fonts/DejaVuSans.ttf');");
			appendToBuffer("\tfont-weight: normal;");
			appendToBuffer("\tfont-style: normal;");
			appendToBuffer("\tfont-variant: normal;");
			appendToBuffer("}");
		}
		appendToBuffer(".rtl { direction: rtl; }");
		// Common styles
		appendToBuffer("body {\n");
		appendToBuffer("  font-size: 12pt;\n");
		appendToBuffer("  font-family: 'DejaVu Sans',Droid, sanserif, sans;\n");
		appendToBuffer("}\n");
		appendToBuffer("</style>\n\n");
		appendToBuffer("<body");
		// When the item has a label tag, the page jumps to that anchor once it has loaded.
		String link = item.getLabelTag();
		if (link != null){
			appendToBuffer(" onload=\"location.href='#");
			appendToBuffer(link);
			appendToBuffer("';\"");
		}
		appendToBuffer(">\n\n");
	}	
	
	private void addTitle(String title) {
		appendToBuffer("<div class='line title'>");
			appendToBuffer(title);
		appendToBuffer("</div>\n");
	}
	
	/**
	 * Writes a call to the g script from addWordsScript, for example g('book',1); with the text
	 * and language given.
	 */
	public void addLinkWordToBuffer(String text, int language) {
		appendToBuffer("g('");
			appendToBuffer(text);
		appendToBuffer("',");
			appendToBuffer(String.valueOf(language));
		appendToBuffer(");");
	}

	private void addSound(int dictId, int soundId) {
		appendToBuffer("<img class='sound' src=\"data:image/png;base64,");
			// The icon is embedded as a base64 PNG, and tapping it opens a sound URI built from
			// the dictionary and sound ids.
			appendToBuffer(TranslationUtils.BitmapToStr(TranslationUtils.getSoundBitmap(mContext.getResources())));
		appendToBuffer("\" onclick=\"javascript:");
		appendToBuffer(" window.location='");
			appendToBuffer(Start.createWordUri("sound", dictId, soundId).toString());
		appendToBuffer("'\"/>");
	}
	
	private void addHTMLBodyEnd() {
		appendToBuffer("</body></HTML>");
	}
	
	/**
	 * Interns the normal and italic morphology styles so their CSS classes exist before
	 * addMorphology prints blocks that use them.
	 */
	protected void addMorphologyHeader() {
		styles.intern(new TranslationStyledBlock.Style(new MorphologyTree(false)));
		styles.intern(new TranslationStyledBlock.Style(new MorphologyTree(true)));
	}
	
	protected void addMorphology(WordItem item) {
		final MorphoState morph = item.getMorpho();
		final boolean useTitle = item.isShowTitle();
		
		if (useTitle) {
			String morphoTitle = Utils.getLocalizeMorphologyTitle(mContext, getDictionary().getMorphoInfo());
			addTitle(morphoTitle);
		}
		
		// The opening sentence comes from a localized template filled with the searched word.
		StringBuffer start = new StringBuffer(mContext.getString(R.string.shdd_translate_morph_find, morph.word));
		BlockContainer container = new BlockContainer();
		MorphologyTree treeNorm = new MorphologyTree(false);
		MorphologyTree treeItal = new MorphologyTree(true);
		// isAllowLink refuses to link language 11, so the heading and form names never become
		// links; a form's word gets language 0 only when it is marked for translation and the
		// state is not 5.
		container.addNewBlock(treeNorm, start.toString().toCharArray(), 11);
		for (WordForm form : morph.forms) {
			String word = addFormatText(form.word, false);
			container.addNewBlock(treeNorm, word.toCharArray(), (form.translate && morph.getTranslationState() != 5 ? 0 : 11));
			
			for (int i = 0; i < form.formNames.length; i++) {
				String name = form.formNames[i];
				// Only the last form name closes the list with a period and newline.
				word = addFormatText(name, i == form.formNames.length - 1);
				container.addNewBlock(treeItal, word.toCharArray(), 11);
			}
		}
		
		// Uses its own formatter and deletes its blocks afterwards, so the article's formatter is
		// left as it was.
		TranslationFormatter formatter = new TranslationFormatter(this, container);
		
		formatter.splitBlocks();
		formatter.printBlocks();
		formatter.deleteBlocks();
	}

	private String addFormatText(String word, boolean isEnd) {
		// Example: 'plural' gives ' plural,' or, as the last name, ' plural.' followed by a
		// newline.
		return new StringBuilder(" ").append(word).append(isEnd ? ".\n" : ",").toString();
	}
	
	/**
	 * Builds a page that holds only morphology; the header steps follow the same order as doStart
	 * and doFinish, but no block listener is set because no article blocks are created.
	 */
	public void translateOnlyMorphology(WordItem item) {
		start();
		init();
		addHTMLHeaderStart(false);
		addMorphologyHeader();
		addCSSHeader();
		addHTMLHeaderEnd();
		
		addMorphology(item);
		
		addHTMLBodyEnd();
		finish();
	}

	/**
	 * Needs the formatter left by an earlier doFinish and returns null without it. A fresh
	 * consumer holds only this page, while the style cache from that translation supplies the CSS.
	 * Setting the table state to VISIBLE lets the chosen table's blocks print.
	 */
	public String translateOnlyTable(String table) {
		consumer = new StringBuilderTranslationConsumer();
		String resultToShow = null;
		if (formatter instanceof TranslationFormatter) {
			TranslationFormatter tableFormatter = (TranslationFormatter)formatter;
			TranslationUtils.TableProvider tableProvider = tableFormatter.getTableProvider();
			tableFormatter.setTableState(TranslationFormatter.TableState.VISIBLE);
			TranslationUtils.Table tableContainer = tableProvider.getTable(table);
			
			tableProvider.setCurrentTable(tableContainer);
			
			addHTMLHeaderStart(false);
			addCSSHeader();
			addHTMLHeaderEnd();
			
			tableFormatter.printBlocks(tableContainer.getFirstBlock(), tableContainer.getLastBlock());

			addHTMLBodyEnd();
			resultToShow = getHtmlResult();
		}
		return resultToShow;
	}

	private String prepareTitle(sldInfo info) {
		// Text 2 of the info in the current language is the default title.
		String title = info.getText(ClientState.getCurrentLanguage().getCode(), 2);
		
		// For one brand, text 5 is stripped of spaces and wrapped in nobr inside the title so it
		// does not break across lines; otherwise the title is fetched again with a language code
		// mapped by Utils.
		if (Utils.getBrand(mContext).equals("Van Dale")) {
			String leftL = info.getText(ClientState.getCurrentLanguage().getCode(), 5);
			leftL = leftL.replace(" ", "");
			title = title.replace(leftL, "<nobr>" + leftL + "</nobr>");
		} else {
			title = info.getText(Utils.getLanguageCode(mContext, ClientState.getCurrentLanguage().getCode()), 2);
		}
		return title;
	}

	public Dictionary getDictionary() {
		return launcher.getDictionary(item);
	}

	@Override
	public String getHtmlResult() {
		// Falls back to the base result once clean has dropped the consumer.
		return consumer != null ? consumer.getText().toString() : super.getHtmlResult();
	}
	
	@Override
	public String getTextResult() {
		return consumerFlash != null ? consumerFlash.getText().toString() : super.getTextResult();
	}

	public Context getContext() {
		return mContext;
	}
	
	public WordItem getTranslateItem() {
		return item;
	}

	public FormattedMode getFormattedMode() {
		return mMode;
	}
	
	public void setFormattedMode(FormattedMode mode) {
		mMode = mode;
	}
	
	private void selectFormattedMode() {
		int sdkVersionInt = Integer.parseInt(Build.VERSION.SDK);
		// Android 2.0 and 2.1 keep the normal mode, and every other API level, older or newer,
		// embeds the custom font.
		setFormattedMode((sdkVersionInt >= Build.VERSION_CODES.ECLAIR && sdkVersionInt <= Build.VERSION_CODES.ECLAIR_MR1) ? FormattedMode.MODE_NORMAL : FormattedMode.MODE_CUSTOM_FONT);
	}
	
	@Override
	public void clean() {
		if (formatter != null){
			formatter.deleteBlocks();
			formatter = null;
		}

		if (consumer != null){
			consumer = new StringBuilderTranslationConsumer();
			consumer = null;
		}
		if (consumerFlash != null){
			consumerFlash = new StringBuilderTranslationConsumer();
			consumerFlash = null;
		}
		if (styles != null){
			styles.clean();
			styles = null;
		}
	}
}
