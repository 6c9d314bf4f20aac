/*
 * Shows a text chat message as a bubble whose body is turned into styled text with links and
 * inline smiley images. makeView inflates the layout and adds a long-press menu that copies the
 * body in quoted form. setup needs makeView to have run: it picks the bubble shape and rebuilds
 * the displayed text from the message body on each call.
 */
package com.valdator.app.data.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.tools.Util;

public class TextMessageHolder extends MessageHolder {
    TextView textMessageView;

    public TextMessageHolder(Message in, Context context) {
        super(in, context);
    }

    @Override
    protected HolderType getHolderType() {
        return HolderType.TEXT;
    }


    @Override
    public View makeView() {
        View retVal = LayoutInflater.from(context).inflate(R.layout.holder_text, null);
        init(retVal);
        textMessageView = (TextView) retVal.findViewById(R.id.textMessage);
        textMessageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("Message");
                MenuItem item = menu.add(0, 0, 0, R.string.copy_to_clipboard);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The copied text is prefixed with ">> " and ends in a newline, so a body
                        // "hi" becomes ">> hi" followed by a line break.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(">> " + message.getBody() + "\n");
                        return true;
                    }
                });
            }
        });
        return retVal;
    }

    @Override
    public void setup(Message prev, int position) {
        // consecutive messages of one side within five minutes use the "next" bubble
        if (message.getDirection().equals(Direction.IN)) {
            textMessageView.setBackgroundResource(R.drawable.shape_in);
            // The grouping rule matches the photo holder and is inclusive: with the previous
            // message at 1,000,000 ms, one at exactly 1,300,000 ms still joins it.
            if (position > 0 && prev != null) {
                if (message.getDirection() == prev.getDirection() &&
                        message.getDatetime() <= prev.getDatetime() + 1000 * 60 * 5)
                    textMessageView.setBackgroundResource(R.drawable.shape_in_next);
            }
        } else {
            textMessageView.setBackgroundResource(R.drawable.shape_out);
            if (position > 0 && prev != null) {
                if (message.getDirection() == prev.getDirection() &&
                        message.getDatetime() <= prev.getDatetime() + 1000 * 60 * 5)
                    textMessageView.setBackgroundResource(R.drawable.shape_out_next);
            }
        }

        // Html.fromHtml calls this for each img tag. The source must be a decimal smiley id, since
        // parseInt throws on anything else.
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Integer smileID = Integer.parseInt(source);
                Drawable drawable;
                drawable = MChatApp.SMILES.get(smileID).getImg();
                // Bounds are 1.2 times the text size, so 20 px text gives a 24 by 24 smiley.
                drawable.setBounds(0, 0, (int) (textMessageView.getTextSize() * 1.2), (int) (textMessageView.getTextSize() * 1.2));
                return drawable;
            }
        };

        // The four passes run in a fixed order, each on the previous pass's output. The result is
        // wrapped in a body element before parsing.
        String afterReplacedSym = Util.replaceSymbols(message.getBody(), true);
        String afterReplacedHTTP = Util.replaceHttp(afterReplacedSym);
        String afterReplacedSmiles = Util.replaceSmile(afterReplacedHTTP);
        String afterFixHTML = Util.fixHttp(afterReplacedSmiles);
        Spanned finalText = Html.fromHtml("<body>" + afterFixHTML + "</body>", imgGetter, null);
        textMessageView.setText(finalText);
        textMessageView.setVisibility(View.VISIBLE);
    }
}
