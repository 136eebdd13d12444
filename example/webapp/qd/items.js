// Query definition of the example's item list, read by QueryBuilder.
com.hd123.lab.ext.cxtfilter = {
  countTpl: 'select count(*) from item ${where filter}',
  sqlTpl: 'select id, code, name, price, created from item ${where filter}',
  defaultOrder: 'code',
  filterFields: [
    { name: 'code', type: 'string.upper' },
    { name: 'name', type: 'string' },
    { name: 'price', type: 'decimal' },
    { name: 'created', type: 'datetime' },
    { name: 'day', type: 'date', field: 'created' },
    { name: 'keyword', type: 'fields', subtype: 'string', fields: ['code', 'name'] }
  ],
  resultFields: [
    { name: 'id' },
    { name: 'code' },
    { name: 'itemName', field: 'name' },
    { name: 'price' },
    { name: 'created' }
  ]
};
