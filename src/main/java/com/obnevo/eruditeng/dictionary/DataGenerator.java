/*
 * Builds a fixed list of eight sample Word entries. Each has the same close icon and the same HTML
 * description, and its label is numbered 0 to 7. The icon drawable is resolved through the given
 * context's resources.
 */
package com.obnevo.eruditeng.dictionary;

import android.content.Context;

import com.obnevo.eruditeng.R;

import java.util.ArrayList;
import java.util.List;

public class DataGenerator {

    public static List<Word> getSocialData(Context ctx) {
        List<Word> items = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Word obj = new Word();
            obj.image = R.drawable.close;
            obj.word = "КИКИМОРА (" + i + ")";
            // The description is HTML markup, a bulleted list with &nbsp; entities, rather than
            // plain text.
            obj.description = "<ul>" +
                    "<li>&nbsp;мифол. персонаж славянской мифологии, обитающий за печью дух в облике карлика или маленькой женщины </li>" +
                    "<li>&nbsp;мифол. персонаж славянской мифологии, нечистая сила, обитающий в лесу или на болоте дух в женском образе</li>" +
                    "<li>&nbsp;перен., пренебр., также бранн. некрасивая, неприятная женщина</li>" +
                    "</ul>";
            obj.imageDrw = ctx.getResources().getDrawable(obj.image);
            items.add(obj);
        }
        return items;
    }
}
