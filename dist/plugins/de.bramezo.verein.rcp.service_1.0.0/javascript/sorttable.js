// Makes every table of class "sortable" sortable: a click on a header cell sorts the rows of the
// table body by that column, a second click on the same header reverses the order. Cells that read
// as numbers are compared as numbers, all others as text.
(function()
{
	function cellText(row, column)
	{
		var cell = row.cells[column];
		// a cell's sorttable_customkey (e.g. a date as yyyyMMdd) sorts in place of its text
		if (cell && cell.hasAttribute("sorttable_customkey"))
			return cell.getAttribute("sorttable_customkey");
		return cell ? cell.textContent.trim() : "";
	}

	function compare(a, b)
	{
		var x = parseFloat(a.replace(",", "."));
		var y = parseFloat(b.replace(",", "."));
		if (!isNaN(x) && !isNaN(y) && /^-?[\d.,]+/.test(a) && /^-?[\d.,]+/.test(b))
			return x - y;
		return a.localeCompare(b);
	}

	function sortBy(table, column, header)
	{
		var body = table.tBodies[0];
		var rows = Array.prototype.slice.call(body.rows);
		var descending = header.getAttribute("data-sorted") === "asc";
		rows.sort(function(r1, r2)
		{
			var result = compare(cellText(r1, column), cellText(r2, column));
			return descending ? -result : result;
		});
		for (var i = 0; i < rows.length; i++)
			body.appendChild(rows[i]);
		var headers = table.tHead.rows[0].cells;
		for (var h = 0; h < headers.length; h++)
			headers[h].removeAttribute("data-sorted");
		header.setAttribute("data-sorted", descending ? "desc" : "asc");
	}

	function init()
	{
		var tables = document.querySelectorAll("table.sortable");
		for (var t = 0; t < tables.length; t++)
		{
			var table = tables[t];
			if (!table.tHead || !table.tBodies.length)
				continue;
			var headers = table.tHead.rows[0].cells;
			for (var c = 0; c < headers.length; c++)
			{
				headers[c].style.cursor = "pointer";
				headers[c].addEventListener("click", (function(tbl, column, header)
				{
					return function() { sortBy(tbl, column, header); };
				})(table, c, headers[c]));
			}
		}
	}

	if (document.readyState === "loading")
		document.addEventListener("DOMContentLoaded", init);
	else
		init();
})();
