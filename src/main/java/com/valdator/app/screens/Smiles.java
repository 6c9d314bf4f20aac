package com.valdator.app.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.entitys.Smile;

/**
 * The smiley picker. Shows MChatApp.SMILES_LIST; a pick returns RESULT_OK with the smiley's id in
 * the int extra "id".
 */
public class Smiles extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smiles);
		GridView grid = (GridView) findViewById(R.id.smiles_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return MChatApp.SMILES_LIST.size();
			}

			@Override
			public Object getItem(int position) {
				return MChatApp.SMILES_LIST.get(position);
			}

			@Override
			public long getItemId(int position) {
				return MChatApp.SMILES_LIST.get(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (convertView != null) ? (ImageView) convertView : new ImageView(Smiles.this);
				Smile smile = MChatApp.SMILES_LIST.get(position);
				view.setImageDrawable(smile.getImg());
				view.setContentDescription(smile.getName());
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("id", MChatApp.SMILES_LIST.get(position).getId().intValue());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
